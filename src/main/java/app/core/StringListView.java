/*
 * Read-only List view over an ArrayStringList. Reads, size and iteration go to the delegate, so
 * later changes to it show through. addByteString throws, and AbstractList's inherited add, set
 * and remove throw UnsupportedOperationException by default. Iterators wrap the delegate's
 * iterators in StringIterator and StringListIterator.
 */
package app.core;

import java.util.Collections;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public final class StringListView extends AbstractList implements LazyStringList, RandomAccess {
    public final ArrayStringList delegate;
    public StringListView(ArrayStringList arrayStringList) {
        this.delegate = arrayStringList;
    }

    @Override
    public final List asUnmodifiableList() {
        // The unmodifiable list wraps delegate.list directly, so it also reflects later changes.
        return Collections.unmodifiableList(this.delegate.list);
    }

    @Override
    public final Object getByteString(int i) {
        // Returns the stored element as it is, without the String cast that get applies.
        return this.delegate.list.get(i);
    }

    @Override
    public final LazyStringList getUnmodifiableView() {
        // Already read-only, so it serves as its own unmodifiable view.
        return this;
    }

    @Override
    public final void addByteString(ByteBlock bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object get(int i) {
        // The cast throws ClassCastException if delegate.get returns something that is not a
        // String.
        return (String) this.delegate.get(i);
    }

    @Override
    public final Iterator iterator() {
        StringIterator stringIterator = new StringIterator(1);
        stringIterator.source = this.delegate.iterator();
        return stringIterator;
    }

    @Override
    public final ListIterator listIterator(int i) {
        StringListIterator stringListIterator = new StringListIterator(1);
        stringListIterator.source = this.delegate.listIterator(i);
        return stringListIterator;
    }

    @Override
    public final int size() {
        return this.delegate.list.size();
    }
}
