/*
 * Abstract base for immutable random-access lists: subclasses supply size and get, and this class
 * builds contains, equality, hashing, search, copying, sub-lists and iteration on top of them.
 * Every mutating method throws UnsupportedOperationException, while replaceAll and sort delegate
 * to the default List implementations.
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

public abstract class ImmutableList3 extends ImmutableCollection implements List, RandomAccess, j$.util.List {
    /**
     * Shared iterator over the empty list; listIterator returns it for any empty list instead of
     * allocating a new one.
     */
    public static final ListItr EMPTY_ITERATOR = new ListItr(ArrayImmutableList.EMPTY, 0);

    @Override
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Follows the List contract: the lists are equal when sizes match and elements pair up in
        // order, whatever the other list's class.
        if (obj instanceof List) {
            List list = (List) obj;
            int size = size();
            if (size == list.size()) {
                // Random-access lists are compared by index; others are walked with iterators so
                // positional get is not called on them.
                if (list instanceof RandomAccess) {
                    for (int i = 0; i < size; i++) {
                        Object objM = get(i);
                        Object objM2 = list.get(i);
                        // The identity check handles two nulls; a null element with a non-null
                        // partner yields false.
                        if (objM != objM2 && (objM == null || !objM.equals(objM2))) {
                            return false;
                        }
                    }
                    return true;
                }
                ListItr listItrListIterator = listIterator(0);
                Iterator it = list.iterator();
                while (listItrListIterator.hasNext()) {
                    if (!it.hasNext()) {
                        return false;
                    }
                    Object objNext = listItrListIterator.next();
                    Object objNext2 = it.next();
                    if (objNext != objNext2 && (objNext == null || !objNext.equals(objNext2))) {
                        return false;
                    }
                }
                // Both sides must end together; the other list's iterator must not yield more
                // elements than its size claimed.
                return !it.hasNext();
            }
        }
        return false;
    }

    @Override
    public int copyInto(Object[] objArr) {
        int size = size();
        for (int i = 0; i < size; i++) {
            objArr[i] = get(i);
        }
        return size;
    }

    @Override
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            // Uses the same 31-based formula as List.hashCode, so equal lists of other classes
            // hash alike; elements hashing to 2 and 3 give (31 + 2) * 31 + 3 = 1026.
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override
    public final int indexOf(Object obj) {
        // Null is never reported as present, so contains(null) is false.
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
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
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

    @Override
    public ImmutableList3 subList(int i, int i2) {
        // Throws for negative, reversed or out-of-range bounds before any sub-list is made.
        RuntimeChecks.checkPositionIndexes(i, i2, size());
        int i3 = i2 - i;
        // A full-range request returns this list and an empty one the shared empty list, so no
        // wrapper is made; subList(2, 5) on 10 elements wraps offset 2 and length 3.
        if (i3 == size()) {
            return this;
        }
        if (i3 == 0) {
            return ArrayImmutableList.EMPTY;
        }
        return new ImmutableSubList(this, i, i3);
    }

    @Override
    public final ListItr listIterator(int i) {
        // The index may equal size, which positions the iterator at the end.
        RuntimeChecks.checkPositionIndex(i, size());
        return isEmpty() ? EMPTY_ITERATOR : new ListItr(this, i);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replaceAll(UnaryOperator unaryOperator) {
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

    public ImmutableList3(int i) {
        super(i);
    }
}
