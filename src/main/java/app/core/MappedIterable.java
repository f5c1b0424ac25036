/*
 * Lazy iterable over a source sequence with a mapping function and an iterator factory; each
 * iterator() call returns a new MappedIterator that reads this object's fields.
 */
package app.core;

import java.util.Iterator;

public final class MappedIterable implements HelpLevel {
    public final IteratorFactory context;
    public final HelpLevel source;
    public final MappingFunction transform;

    public MappedIterable(HelpLevel source, MappingFunction transform, IteratorFactory context) {
        this.source = source;
        this.transform = transform;
        this.context = context;
    }

    @Override // app.core.HelpLevel
    public final Iterator iterator() {
        return new MappedIterator(this);
    }
}
