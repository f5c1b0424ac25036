/*
 * Read-only, random-access list base over FrozenCollection. Subclasses supply size() and get(i),
 * and equality, hashing, searching, iteration, slicing and reversal are built from those two
 * calls. Every mutator throws UnsupportedOperationException. Empty results reuse the shared
 * ArrayBackedList.EMPTY and EMPTY_ITERATOR instead of allocating. Elements are expected to be
 * non-null: copyOf rejects nulls, and hashCode and the index searches depend on that.
 */
package app.core;

import j$.util.List$_CC;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.function.UnaryOperator;

public abstract class ImmutableList2 extends FrozenCollection implements List, RandomAccess, j$.util.List {
    /**
     * Single iterator shared by every empty list, at position 0 over ArrayBackedList.EMPTY.
     */
    public static final IndexedListIterator EMPTY_ITERATOR = new IndexedListIterator(ArrayBackedList.EMPTY, 0);

    /**
     * Returns the shared empty list for a size of 0, otherwise a list of the given size over
     * {@code contents}.
     */
    public static ArrayBackedList ofArray(int size, Object[] contents) {
        switch (size) {
            case 0:
                return ArrayBackedList.EMPTY;
        }
        return new ArrayBackedList(size, contents);
    }

    /** Returns an {@code ImmutableList} containing all the specified elements, in order; null elements are rejected. */
    public static ArrayBackedList copyOf(/* array */ Object[] elements) {
        switch (elements.length) {
            case 0:
                return ArrayBackedList.EMPTY;
            default:
                // Copies the array first, so later writes to the caller's array cannot change the
                // list.
                Object[] array = elements.clone();
                int length = array.length;
                for (int i = 0; i < length; i++) {
                    // Fails fast on the first null, with a message that carries its index.
                    array[i] = java.util.Objects.requireNonNull(array[i], StringFormatter.concat(i, "at index "));
                }
                return ofArray(length, array);
        }
    }

    @Override
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        List list = (List) obj;
        int size = size();
        if (size != list.size()) {
            return false;
        }
        // Lists without random access are walked with iterators to avoid slow get(i) calls. Lists
        // with random access are compared by index.
        if (!(list instanceof RandomAccess)) {
            IndexedListIterator listIter = listIterator(0);
            Iterator it = list.iterator();
            while (listIter.hasNext()) {
                if (!it.hasNext() || !DrawableLoader.equal(listIter.next(), it.next())) {
                    return false;
                }
            }
            // Fails if the other list still has elements after this one is exhausted.
            return !it.hasNext();
        }
        for (int i = 0; i < size; i++) {
            if (!DrawableLoader.equal(get(i), list.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int copyIntoArray(Object[] objArr) {
        // The caller's array must hold at least size() slots. The returned count tells how many
        // were written.
        int size = size();
        for (int i = 0; i < size; i++) {
            objArr[i] = get(i);
        }
        return size;
    }

    @Override
    public final int hashCode() {
        // Uses the java.util.List hash formula. Example: for [a, b] it is (31 + a.hashCode())*31 +
        // b.hashCode().
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override
    public int indexOf(Object obj) {
        // A null query always gives -1, because the list holds no nulls.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final AbstractListIterator unmodifiableIterator() {
        return listIterator(0);
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the end, so the highest matching index wins.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    public ImmutableList2 reverse() {
        // A list of zero or one element reads the same reversed, so it is returned unchanged.
        if (size() <= 1) {
            return this;
        }
        return new ReversedList(this);
    }

    @Override
    public ImmutableList2 subList(int i, int i2) {
        // Rejects ranges outside [0, size()] or with start after end.
        BypassPolicy.checkRange(i, i2, size());
        int i3 = i2 - i;
        // Full range returns this list. An empty range returns the shared EMPTY. Otherwise SubList
        // gets the start and the length: size 5, subList(1, 3) gives SubList(this, 1, 2).
        if (i3 == size()) {
            return this;
        }
        switch (i3) {
            case 0:
                return ArrayBackedList.EMPTY;
            default:
                return new SubList(this, i, i3);
        }
    }

    @Override
    public final IndexedListIterator listIterator(int i) {
        int size = size();
        // i may equal size(), which puts the cursor after the last element.
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(BypassPolicy.outOfBoundsMessage(i, size, "index"));
        }
        if (isEmpty()) {
            return EMPTY_ITERATOR;
        }
        return new IndexedListIterator(this, i);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replaceAll(UnaryOperator unaryOperator) {
        // Delegates to the default List implementation.
        List$_CC.$default$replaceAll(this, unaryOperator);
    }

    @Override
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sort(Comparator comparator) {
        List$_CC.$default$sort(this, comparator);
    }

    public ImmutableList2(int i) {
        super(i);
    }
}
