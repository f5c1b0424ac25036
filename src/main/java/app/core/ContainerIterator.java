/*
 * Provides one read-only iterator over seven kinds of source, chosen by the kind field. Kind 0 is
 * an IndexedList and 1 an object array. Kinds 2 to 5 are byte, int, long and short arrays whose
 * elements come back wrapped in unsigned types, and any other value is a ViewGroup's children.
 * hasNext, next and remove all switch on the same kind and share the index. Only the ViewGroup
 * kind supports remove, which deletes the last returned child.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ContainerIterator implements Iterator, KMappedMarker {
    /**
     * Must match the runtime type of source, since each branch casts it; a mismatch throws
     * ClassCastException.
     */
    public final int kind;
    public final Object source;
    /**
     * Position of the next element; it starts at 0 and is shared by hasNext, next and remove.
     */
    public int index;

    public ContainerIterator(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Array constructor that fixes kind to 1 and rejects a null array up front.
     */
    public ContainerIterator(Object[] array) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(array, "array");
        this.source = array;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0 -> {
                return this.index < ((IndexedList) this.source).getSize();
            }
            case 1 -> {
                return this.index < ((Object[]) this.source).length;
            }
            case 2 -> {
                return this.index < ((byte[]) this.source).length;
            }
            case 3 -> {
                return this.index < ((int[]) this.source).length;
            }
            case 4 -> {
                return this.index < ((long[]) this.source).length;
            }
            case 5 -> {
                return this.index < ((short[]) this.source).length;
            }
            default -> {
                // The child count is read again on every call, so children added or removed during
                // iteration move the bound.
                return this.index < ((ViewGroup) this.source).getChildCount();
            }
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0 -> {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // get is called before the increment, so index stays unchanged if get throws.
                Object next = ((IndexedList) this.source).get(this.index);
                this.index++;
                return next;
            }
            case 1 -> {
                // Relies on the array bounds check instead of hasNext; the catch undoes the
                // increment, so on a 2-element array index is back at 2 after the exception.
                try {
                    Object[] objArr = (Object[]) this.source;
                    int i = this.index;
                    this.index = i + 1;
                    return objArr[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
            case 2 -> {
                int i2 = this.index;
                byte[] bArr = (byte[]) this.source;
                // Checked before incrementing, so an exhausted iterator keeps its index and
                // reports it in the exception message.
                if (i2 >= bArr.length) {
                    throw new NoSuchElementException(String.valueOf(this.index));
                }
                this.index = i2 + 1;
                byte b = bArr[i2];
                return new UnsignedByte(b);
            }
            case 3 -> {
                int i3 = this.index;
                int[] iArr = (int[]) this.source;
                if (i3 >= iArr.length) {
                    throw new NoSuchElementException(String.valueOf(this.index));
                }
                this.index = i3 + 1;
                int i4 = iArr[i3];
                return new UnsignedInt(i4);
            }
            case 4 -> {
                int i5 = this.index;
                long[] jArr = (long[]) this.source;
                if (i5 >= jArr.length) {
                    throw new NoSuchElementException(String.valueOf(this.index));
                }
                this.index = i5 + 1;
                long j = jArr[i5];
                return new UnsignedLong(j);
            }
            case 5 -> {
                int i6 = this.index;
                short[] sArr = (short[]) this.source;
                if (i6 >= sArr.length) {
                    throw new NoSuchElementException(String.valueOf(this.index));
                }
                this.index = i6 + 1;
                short s = sArr[i6];
                return new UnsignedShort(s);
            }
            default -> {
                ViewGroup viewGroup = (ViewGroup) this.source;
                int i7 = this.index;
                this.index = i7 + 1;
                // Unlike the array cases, index is advanced even when no child exists, and a
                // missing child raises IndexOutOfBoundsException rather than
                // NoSuchElementException.
                View childAt = viewGroup.getChildAt(i7);
                if (childAt != null) {
                    return childAt;
                }
                throw new IndexOutOfBoundsException();
            }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            case 1 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            case 2 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            case 3 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            case 4 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            case 5 -> {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default -> {
                ViewGroup viewGroup = (ViewGroup) this.source;
                // Steps index back to the last returned child and removes it, so the next call to
                // next returns the child that slid into that slot; this needs a preceding call to
                // next.
                int i = this.index - 1;
                this.index = i;
                viewGroup.removeViewAt(i);
            }
        }
    }
}
