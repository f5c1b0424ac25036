/*
 * Pairs a group name with its list of items; the constructor stores the list reference as given.
 */
package app.core;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class ItemGroup {
    public static final int NO_FLAGS;
    public final String name;
    public final List items;

    static {
        NO_FLAGS = 0;
        Collections.unmodifiableList(new ArrayList<>());
    }

    public ItemGroup(String name, List items) {
        this.name = name;
        this.items = items;
    }
}
