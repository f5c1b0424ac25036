/*
 * Walks one iterator to its end and then a second one, wrapping each element in a KeyEntry built
 * from a string.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ConcatIterator implements Iterator {
    public final Iterator first;
    public final Iterator second;

    public ConcatIterator(Iterator first, Iterator second) {
        this.first = first;
        this.second = second;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.first.hasNext()) {
            return true;
        }
        return this.second.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        Iterator it = this.first;
        if (it.hasNext()) {
            // Elements of the first iterator must be Integers; each is turned into a string, so 7
            // becomes the key "7".
            return new KeyEntry(((Integer) it.next()).toString());
        }
        Iterator it2 = this.second;
        if (!it2.hasNext()) {
            // Both sources are used up, so this follows the Iterator contract.
            throw new NoSuchElementException();
        }
        // Elements of the second iterator must be Strings; any other type throws
        // ClassCastException.
        String str = (String) it2.next();
        return new KeyEntry(str);
    }
}
