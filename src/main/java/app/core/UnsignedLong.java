/*
 * Wraps a long whose 64 bits are read as unsigned, with comparison and decimal text delegated to
 * UnsignedSupport.
 */
package app.core;

/**
 * A 64-bit value that is compared and printed as unsigned.
 */
public final class UnsignedLong implements Comparable {

    public final long value;

    public UnsignedLong(long longValue) {
        this.value = longValue;
    }

    public static final UnsignedLong of(long value) {
        return new UnsignedLong(value);
    }

    public static String toUnsignedString(long value) {
        return UnsignedSupport.toUnsignedString(10, value);
    }

    @Override
    public final int compareTo(Object obj) {
        // Casting throws ClassCastException when compared with anything but an UnsignedLong.
        long other = ((UnsignedLong) obj).value;
        // Unsigned order puts -1L, printed as 18446744073709551615, above 1L, the reverse of
        // Long.compare.
        return UnsignedSupport.compareUnsigned(this.value, other);
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof UnsignedLong) && this.value == ((UnsignedLong) obj).value;
    }

    @Override
    public final int hashCode() {
        long j = this.value;
        // Folds the high 32 bits into the low ones, matching Long.hashCode, so equal values hash
        // alike.
        return (int) (j ^ (j >>> 32));
    }

    @Override
    public final String toString() {
        return UnsignedSupport.toUnsignedString(10, this.value);
    }
}
