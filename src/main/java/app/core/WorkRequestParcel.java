/*
 * A Parcelable wrapper that carries a WorkSnapshot across processes. writeToParcel and the Parcel
 * constructor must keep the same order: id string, state int, input data bytes, tag array, output
 * data bytes, run attempt count, then generation. Fields the parcel does not carry, such as
 * constraints, are restored with fixed values on read.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class WorkRequestParcel implements Parcelable {
    public static final Parcelable.Creator<WorkRequestParcel> CREATOR = new IndexedParcelCreator(3);
    /**
     * A typed empty array passed to toArray so that the result is a String[]; toArray allocates a
     * correctly sized array when there are tags.
     */
    public static final String[] EMPTY_STRINGS = new String[0];
    public final WorkSnapshot request;

    public WorkRequestParcel(WorkSnapshot snapshot) {
        this.request = snapshot;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        WorkSnapshot snapshot = this.request;
        parcel.writeString(snapshot.id.toString());
        // State is written as an int through WorkStateConverter and read back with its inverse,
        // intToState.
        parcel.writeInt(WorkStateConverter.stateToInt(snapshot.state));
        WorkData inputData = snapshot.inputData;
        WorkData emptyData = WorkData.EMPTY;
        // Serialized input data, read back by the Parcel constructor with
        // WorkDataSerializer.fromBytes.
        parcel.writeByteArray(WorkDataSerializer.toBytes(inputData));
        parcel.writeStringArray((String[]) new ArrayList(snapshot.tags).toArray(EMPTY_STRINGS));
        WorkData outputData = snapshot.outputData;
        parcel.writeByteArray(WorkDataSerializer.toBytes(outputData));
        parcel.writeInt(snapshot.runAttemptCount);
        parcel.writeInt(snapshot.generation);
    }

    public WorkRequestParcel(Parcel parcel) {
        UUID uuidFromString = UUID.fromString(parcel.readString());
        WorkState state = WorkStateConverter.intToState(parcel.readInt());
        byte[] byteArray = parcel.createByteArray();
        WorkData inputData = WorkData.EMPTY;
        // A null byte array, or bytes that fail to deserialize, fall back to WorkData.EMPTY.
        if (byteArray != null) {
            inputData = WorkDataSerializer.fromBytes(byteArray);
            if (inputData == null) {
                inputData = WorkData.EMPTY;
            }
        }
        List listAsList = Arrays.asList(parcel.createStringArray());
        // Tags go into a HashSet, so duplicates collapse and their order is not kept.
        HashSet hashSet = new HashSet(listAsList);
        byte[] byteArray2 = parcel.createByteArray();
        // Output data gets the same fallback as input data: a null array or a null deserialization
        // result gives WorkData.EMPTY.
        WorkData outputData = (byteArray2 == null || (outputData = WorkDataSerializer.fromBytes(byteArray2)) == null) ? WorkData.EMPTY : outputData;
        int runAttemptCount = parcel.readInt();
        int generation = parcel.readInt();
        WorkConstraints constraints = WorkConstraints.NONE;
        // Constraints NONE, 0L, null, Long.MAX_VALUE and -256 are fixed values for the snapshot
        // fields the parcel does not carry.
        this.request = new WorkSnapshot(uuidFromString, state, hashSet, inputData, outputData, runAttemptCount, generation, constraints, 0L, null, Long.MAX_VALUE, -256);
    }
}
