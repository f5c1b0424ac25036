/*
 * Holds a non-null item id; passing null throws at construction.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ItemKeyHolder {
    public final ItemId key;

    public ItemKeyHolder(ItemId id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.key = id;
    }
}
