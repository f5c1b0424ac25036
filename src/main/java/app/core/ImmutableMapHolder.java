/*
 * Value wrapper around a map. Equality, hash code and string form all delegate to the map, so two
 * holders wrapping equal maps are equal and hash alike.
 */
package app.core;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

public final class ImmutableMapHolder {
    /**
     * Shared empty instance backed by an unmodifiable empty map.
     */
    public static final ImmutableMapHolder EMPTY = new ImmutableMapHolder(Collections.unmodifiableMap(new HashMap()));
    public final Map map;

    /**
     * The given map is stored as is, not copied, so later changes to it show through the holder.
     */
    public ImmutableMapHolder(Map map2) {
        this.map = map2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ImmutableMapHolder)) {
            return false;
        }
        return this.map.equals(((ImmutableMapHolder) obj).map);
    }

    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }

    @Override
    public final String toString() {
        return this.map.toString();
    }
}
