/*
 * Iterates an IndexedMap by position and returns itself from next, so each entry is a live view of
 * the current slot, not a separate object. Entry methods read and write through keyAt, valueAt and
 * setValueAt at index. They are allowed only after a call to next and before a remove. An entry
 * kept from an earlier step changes as iteration moves on.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    /**
     * Set by next and cleared by remove; every entry method checks it.
     */
    public boolean allowEntryAccess;

    public final IndexedMap map;
    /**
     * Last valid index; starts at size - 1 and shrinks by one on each remove.
     */
    public int last;
    /**
     * Starts at -1, so the first call to next moves to slot 0.
     */
    public int index = -1;

    public MapEntryIterator(IndexedMap map) {
        this.map = map;
        this.last = map.size - 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;

            SimpleIndexedMap map = this.map;
            if (KotlinChecks.areEqual(entry.getKey(), map.keyAt(this.index)) && KotlinChecks.areEqual(entry.getValue(), map.valueAt(this.index))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object getKey() {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return this.map.keyAt(this.index);
    }

    @Override
    public final Object getValue() {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return this.map.valueAt(this.index);
    }

    @Override
    public final boolean hasNext() {
        // With size 0, last is -1 and hasNext is false from the start.
        return this.index < this.last;
    }

    @Override
    public final int hashCode() {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        SimpleIndexedMap map = this.map;
        Object obj = map.keyAt(this.index);
        Object obj2 = map.valueAt(this.index);
        // Follows the Map.Entry contract, key hash XOR value hash with null counted as 0, so it
        // equals the hash of other entries with the same key and value.
        return (obj == null ? 0 : obj.hashCode()) ^ (obj2 != null ? obj2.hashCode() : 0);
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.allowEntryAccess = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException();
        }
        // index and last step back one after removeAt, so next returns whatever now sits in the
        // removed slot: with size 3, removing at index 1 leaves index 0 and last 1, and next moves
        // to index 1.
        this.map.removeAt(this.index);
        this.index--;
        this.last--;
        // A second remove without a next in between throws.
        this.allowEntryAccess = false;
    }

    @Override
    public final Object setValue(Object obj) {
        if (!this.allowEntryAccess) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return this.map.setValueAt(this.index, obj);
    }

    public final String toString() {
        // Throws like the entry methods when called outside the window between next and remove.
        return getKey() + "=" + getValue();
    }
}
