/*
 * A binder client for the measurement service interface named in the constructor. Every method
 * takes a fresh request parcel from newRequest, writes its arguments in a fixed order and sends
 * the parcel with a numeric transaction code. Calls without a result go through transactNoReply.
 * The others use transactForReply, read the reply parcel, recycle it and return what was read. The
 * codes and the write order together form the wire contract with the remote side, so changing
 * either breaks that call.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementServiceProxy extends RemoteProxy implements MeasurementService {

    public MeasurementServiceProxy(IBinder iBinder) {
        // The descriptor string names the remote interface and must equal the one the remote
        // binder expects.
        super(iBinder, "com.google.android.gms.measurement.internal.IMeasurementService", 4);
    }

    @Override
    public final void setUserAttribute(UserAttributeParcel userAttributeParcel, AppMetadata appMetadata) {
        // Code 2: the attribute parcel is written first, then the app metadata.
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, userAttributeParcel);
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(2, data);
    }

    @Override
    public final void clearAppData(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        // Only the metadata is sent, and no reply is read.
        transactNoReply(27, data);
    }

    @Override
    public final List getConditionalUserProperties(String str, String str2, AppMetadata appMetadata) {
        Parcel data = newRequest();
        data.writeString(str);
        data.writeString(str2);
        ParcelUtils.writeParcelable(data, appMetadata);
        // The reply is read into a new typed list through ConnectionRecord's CREATOR before the
        // parcel is recycled, so the returned list does not depend on the parcel.
        Parcel reply = transactForReply(16, data);
        ArrayList result = reply.createTypedArrayList(ConnectionRecord.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void setConditionalUserProperty(ConnectionRecord conditionalUserProperty, AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, conditionalUserProperty);
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(12, data);
    }

    @Override
    public final void startNewSession(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(4, data);
    }

    @Override
    public final List fetchTriggeredEvents(AppMetadata appMetadata, Bundle bundle) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        ParcelUtils.writeParcelable(data, bundle);
        Parcel reply = transactForReply(24, data);
        // The same pattern as the other list calls, but entries are created with
        // TriggeredEventParcel's CREATOR.
        ArrayList result = reply.createTypedArrayList(TriggeredEventParcel.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void logEvent(EventParcel eventParcel, AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, eventParcel);
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(1, data);
    }

    @Override
    public final List getUserAttributes(String str, String str2, boolean z, AppMetadata appMetadata) {
        Parcel data = newRequest();
        data.writeString(str);
        data.writeString(str2);
        // A boolean is sent as an int, 1 for true and 0 for false.
        data.writeInt(z ? 1 : 0);
        ParcelUtils.writeParcelable(data, appMetadata);
        Parcel reply = transactForReply(14, data);
        ArrayList result = reply.createTypedArrayList(UserAttributeParcel.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final AppInstanceInfo fetchAppInstanceInfo(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        Parcel reply = transactForReply(21, data);
        // One AppInstanceInfo is read from the reply before the parcel is recycled.
        AppInstanceInfo appInstanceInfo = (AppInstanceInfo) ParcelUtils.readParcelable(reply, AppInstanceInfo.CREATOR);
        reply.recycle();
        return appInstanceInfo;
    }

    @Override
    public final List getFilteredUserAttributes(String str, String str2, String str3, boolean z) {
        Parcel data = newRequest();
        data.writeString(null);
        data.writeString(str2);
        data.writeString(str3);
        data.writeInt(z ? 1 : 0);
        Parcel reply = transactForReply(15, data);
        ArrayList result = reply.createTypedArrayList(UserAttributeParcel.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final String fetchAppInstanceId(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        Parcel reply = transactForReply(11, data);
        // Parcel.readString can return null, so the id may be null.
        String string = reply.readString();
        reply.recycle();
        return string;
    }

    @Override
    public final byte[] computeEventBytes(EventParcel eventParcel, String str) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, eventParcel);
        data.writeString(str);
        Parcel reply = transactForReply(9, data);
        // createByteArray yields null when the remote wrote a negative length, so callers must
        // allow a null array.
        byte[] bytes = reply.createByteArray();
        reply.recycle();
        return bytes;
    }

    @Override
    public final void flushPendingData(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(26, data);
    }

    @Override
    public final void recordTimedEvent(long time, String str, String str2, String str3) {
        Parcel data = newRequest();
        // The time goes first as a long, followed by the three strings in parameter order.
        data.writeLong(time);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        transactNoReply(10, data);
    }

    @Override
    public final void releaseSession(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(25, data);
    }

    @Override
    public final List getConditionalPropertiesByOrigin(String str, String str2, String str3) {
        Parcel data = newRequest();
        data.writeString(null);
        data.writeString(str2);
        data.writeString(str3);
        Parcel reply = transactForReply(17, data);
        ArrayList result = reply.createTypedArrayList(ConnectionRecord.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void triggerUploadCheck(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(6, data);
    }

    @Override
    public final void markInstallReferrerSent(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(18, data);
    }

    @Override
    public final void pingService(AppMetadata appMetadata) {
        Parcel data = newRequest();
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(20, data);
    }

    @Override
    public final void sendAppStartEvent(AppMetadata appMetadata, Bundle bundle) {
        Parcel data = newRequest();
        // The bundle is written before the metadata, the reverse of the parameter list; the wire
        // order is what counts.
        ParcelUtils.writeParcelable(data, bundle);
        ParcelUtils.writeParcelable(data, appMetadata);
        transactNoReply(19, data);
    }
}
