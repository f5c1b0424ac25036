/*
 * Read-only, two-way ListIterator over a ReadOnlyList. The cursor sits between elements: next
 * reads at the cursor and then moves it up, and previous moves it down and then reads. Add and set
 * always throw UnsupportedOperationException.
 */
package app.core;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class IndexedListIterator extends AbstractListIterator implements ListIterator {
    public int cursor;
    public final ReadOnlyList list;
    /**
     * The size is captured once at construction, so hasNext ignores later changes to the list's
     * length.
     */
    public final int size;

    public IndexedListIterator(ReadOnlyList list, int start) {
        super(3);
        int size = list.size();
        // The start position is checked against the captured size before any state is set.
        IndexChecks.checkPositionIndex(start, size);
        this.size = size;
        this.cursor = start;
        this.list = list;
    }

    public final Object getItem(int i) {
        return this.list.get(i);
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final boolean hasNext() {
        return this.cursor < this.size;
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.cursor > 0;
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Returns the element at the old cursor and then advances it; from cursor 0, next returns
        // item 0 and leaves the cursor at 1.
        int i = this.cursor;
        this.cursor = i + 1;
        return getItem(i);
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.cursor;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Decrementing before reading means next followed by previous returns the same element
        // twice.
        int i = this.cursor - 1;
        this.cursor = i;
        return getItem(i);
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // Returns -1 at the start of the list, where hasPrevious is false.
        return this.cursor - 1;
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
