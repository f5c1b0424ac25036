/*
 * Parcelable list of WorkRequest objects. Each element is wrapped in a WorkRequestParcel on write
 * and unwrapped on read, and the order is kept.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ItemListParcelable implements Parcelable {
    public static final Parcelable.Creator<ItemListParcelable> CREATOR = new ItemListCreator(4);
    public final List items;

    public ItemListParcelable(List list) {
        this.items = list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List list = this.items;
        // An empty list writes an empty array; an element that is not a WorkRequest fails the
        // cast.
        WorkRequestParcel[] parcelArr = new WorkRequestParcel[list.size()];
        for (int i = 0; i < list.size(); i++) {
            parcelArr[i] = new WorkRequestParcel((WorkRequest) list.get(i));
        }
        dest.writeParcelableArray(parcelArr, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ItemListParcelable(Parcel parcel) {
        // Uses this class's loader so the WorkRequestParcel elements can be created, and sizes the
        // result list to the array length.
        Parcelable[] readParcelableArray = parcel.readParcelableArray(ItemListParcelable.class.getClassLoader());
        this.items = new ArrayList(readParcelableArray.length);
        for (Parcelable parcelable : readParcelableArray) {
            this.items.add(((WorkRequestParcel) parcelable).workRequest);
        }
    }
}
