/*
 * Carries a work name and its WorkerParameters through a Parcel, wrapping the parameters in
 * WorkerParametersParcel for both writing and reading.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

public final class WorkerInfo implements Parcelable {
    public final String workName;
    public final WorkerParametersParcel workParams;

    public WorkerInfo(String workName, WorkerParameters workParams) {
        this.workName = workName;
        this.workParams = new WorkerParametersParcel(workParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: the name string first, then the
        // parameters. Any other order would misalign the read.
        dest.writeString(workName);
        workParams.writeToParcel(dest, flags);
    }

    /**
     * Reads in the same order that writeToParcel wrote. CREATOR calls this constructor when
     * unparceling.
     */
    public WorkerInfo(Parcel in) {
        workName = in.readString();
        workParams = new WorkerParametersParcel(in);
    }

    public static final Creator<WorkerInfo> CREATOR = new Creator<WorkerInfo>() {
        @Override
        public WorkerInfo createFromParcel(Parcel source) {
            return new WorkerInfo(source);
        }

        @Override
        public WorkerInfo[] newArray(int size) {
            return new WorkerInfo[size];
        }
    };
}
