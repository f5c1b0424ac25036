/*
 * Boxes a byte so it compares and prints as unsigned 0 to 255, while equality and hashing use the
 * raw signed value.
 */
package app.core;

public final class UnsignedByte implements Comparable {
    public final byte value;

    public UnsignedByte(byte b) {
        this.value = b;
    }

    public static final UnsignedByte box(byte b) {
        return new UnsignedByte(b);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        byte b = ((UnsignedByte) obj).value;
        // Masking with 255 makes byte -1 compare as 255, above 127.
        return Intrinsics.compare(this.value & 255, b & 255);
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof UnsignedByte) && this.value == ((UnsignedByte) obj).value;
    }

    @Override
    public final int hashCode() {
        byte b = this.value;
        return b;
    }

    @Override
    public final String toString() {
        return String.valueOf(this.value & 255);
    }
}
