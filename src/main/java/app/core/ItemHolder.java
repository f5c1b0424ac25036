/*
 * Holder whose single final field keeps the list passed to the constructor.
 */
package app.core;

import java.util.List;

public final class ItemHolder {

    public final List items;

    public ItemHolder(List list) {
        this.items = list;
    }
}
