/*
 * Presents a window onto another AbstractListBase without copying, mapping view index i to source
 * index offset + i. The constructor's second argument acts as an exclusive end, so length is end
 * minus start; start 2 and end 5 give length 3, covering source indexes 2 to 4.
 */
package app.core;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends AbstractListBase implements RandomAccess {
    public final int length;
    public final int offset;
    public final AbstractListBase source;

    public SubListView(AbstractListBase source, int first, int count) {
        super(0);
        this.source = source;
        this.offset = first;
        BypassPolicy.checkRangeIndexes(first, count, source.getSize());
        this.length = count - first;
    }

    @Override
    public final int getSize() {
        return this.length;
    }

    @Override
    public final Object get(int index) {
        int i2 = this.length;
        // Bounds are checked against this view's length, not the source's size.
        if (index < 0 || index >= i2) {
            throw new IndexOutOfBoundsException(LogHelper.formatPair(index, i2, "index: ", ", size: "));
        }
        return this.source.get(this.offset + index);
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        BypassPolicy.checkRangeIndexes(fromIndex, toIndex, this.length);
        int i2 = this.offset;
        // A nested view points straight at the original source with the offsets added; offset 2
        // with fromIndex 1 and toIndex 3 gives a view over source indexes 3 and 4.
        return new SubListView(this.source, fromIndex + i2, i2 + toIndex);
    }
}
