/*
 * A fixed-size List over the first length slots of a backing array, always starting at index 0.
 * The array is stored without copying, so later writes to it show through this list. Reads are
 * bounds-checked against length rather than the array size.
 */
package app.core;

import java.util.Objects;

public final class ImmutableObjectList extends ImmutableCollectionBase {
    /**
     * Shared empty instance with a zero-length array.
     */
    public static final ImmutableObjectList EMPTY = new ImmutableObjectList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int length;

    /**
     * length must not exceed elements.length; slots at or beyond length are never read.
     */
    public ImmutableObjectList(int length, Object[] elements) {
        this.elements = elements;
        this.length = length;
    }

    @Override // app.core.ImmutableCollectionBase
    public final int copyIntoArray(Object[] dst) {
        Object[] source = this.elements;
        int count = this.length;
        System.arraycopy(source, 0, dst, 0, count);
        return count;
    }

    @Override // java.util.List
    public final Object get(int index) {
        // The index is checked against length, not the array size, so slots past length stay
        // hidden.
        Preconditions.checkIndex(index, this.length);
        Object element = this.elements[index];
        // A null stored in a slot throws here instead of being returned.
        Objects.requireNonNull(element);
        return element;
    }

    @Override // app.core.ImmutableCollectionBase
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override // app.core.ImmutableCollectionBase
    public final int internalArrayEnd() {
        return this.length;
    }

    @Override // app.core.ImmutableCollectionBase
    public final int internalArrayStart() {
        return 0;
    }

    @Override // java.util.Collection, java.util.List
    public final int size() {
        return this.length;
    }
}
