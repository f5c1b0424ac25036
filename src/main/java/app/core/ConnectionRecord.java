/*
 * Parcelable record of a connection that holds a title, summary, host, endpoint, an active flag,
 * three long times and three EventParcel markers. writeToParcel writes every field in a fixed
 * order through the CoroutineDelay helpers, inside one header that it opens first and closes last.
 * The copy constructor assigns each field from another record, so the copy shares the same
 * endpoint and marker objects rather than new ones.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionRecord extends ParcelableBase {
    /**
     * Instances read back from a parcel come from this creator rather than from either constructor
     * shown here.
     */
    public static final Parcelable.Creator<ConnectionRecord> CREATOR = new SafeParcelCreator(16);

    public String host;
    public boolean active;
    public EventParcel endMarker;
    public long durationMillis;

    public UserAttributeParcel endpoint;
    public final long expiryMillis;
    public final EventParcel extraMarker;

    public String summary;
    public String title;
    public long timestamp;
    public final EventParcel startMarker;

    public ConnectionRecord(String str, String str2, UserAttributeParcel userAttributeParcel, long j, boolean z, String str3, EventParcel eventParcel, long j2, EventParcel eventParcel2,
                            long j3,
                            EventParcel eventParcel3) {
        this.title = str;
        this.summary = str2;
        this.endpoint = userAttributeParcel;
        this.timestamp = j;
        this.active = z;
        this.host = str3;
        this.startMarker = eventParcel;
        this.durationMillis = j2;
        this.endMarker = eventParcel2;
        this.expiryMillis = j3;
        this.extraMarker = eventParcel3;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The value returned when the header is opened must be handed to finishObjectHeader after
        // the last field; writing fields after that call would put them outside the object.
        int A0 = CoroutineDelay.beginObjectHeader(20293, out);

        // Each value is written with its own number, from 2 to 12 and rising in write order;
        // changing a number or the order changes the written layout.
        CoroutineDelay.writeString(out, 2, this.title);
        CoroutineDelay.writeString(out, 3, this.summary);
        CoroutineDelay.writeParcelable(out, 4, this.endpoint, flags);

        // Primitive fields have no helper here, so each one gets a header call and then a raw
        // write: 8 with a long and 4 with an int.
        long timestamp = this.timestamp;
        CoroutineDelay.writeHeader(out, 5, 8);
        out.writeLong(timestamp);

        boolean active = this.active;
        CoroutineDelay.writeHeader(out, 6, 4);
        // The boolean is stored as an int, 1 for true and 0 for false.
        out.writeInt(active ? 1 : 0);

        CoroutineDelay.writeString(out, 7, this.host);
        CoroutineDelay.writeParcelable(out, 8, this.startMarker, flags);

        long durationMillis = this.durationMillis;
        CoroutineDelay.writeHeader(out, 9, 8);
        out.writeLong(durationMillis);

        CoroutineDelay.writeParcelable(out, 10, this.endMarker, flags);

        long expiryMillis = this.expiryMillis;
        CoroutineDelay.writeHeader(out, 11, 8);
        out.writeLong(expiryMillis);

        CoroutineDelay.writeParcelable(out, 12, this.extraMarker, flags);

        CoroutineDelay.finishObjectHeader(A0, out);
    }

    public ConnectionRecord(ConnectionRecord connectionRecord) {
        // A null source fails here, before any field is copied.
        DeviceIds.checkNotNull(connectionRecord);
        this.title = connectionRecord.title;
        this.summary = connectionRecord.summary;
        this.endpoint = connectionRecord.endpoint;
        this.timestamp = connectionRecord.timestamp;
        this.active = connectionRecord.active;
        this.host = connectionRecord.host;
        this.startMarker = connectionRecord.startMarker;
        this.durationMillis = connectionRecord.durationMillis;
        this.endMarker = connectionRecord.endMarker;
        this.expiryMillis = connectionRecord.expiryMillis;
        this.extraMarker = connectionRecord.extraMarker;
    }
}
