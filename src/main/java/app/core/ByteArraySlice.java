/*
 * View of a sub-range of a shared byte array, with the range checked once at construction and all
 * indexes taken relative to the slice start.
 */
package app.core;

public final class ByteArraySlice extends ByteArrayString {

    public final int offset;
    public final int length;

    public ByteArraySlice(int i, int i2, byte[] bArr) {
        super(bArr);
        ByteArrayString.checkRange(i, i + i2, bArr.length);
        this.offset = i;
        this.length = i2;
    }

    @Override
    public final byte byteAt(int i) {
        int i2 = this.length;
        // One test covers both bounds: the OR is negative when i is negative or at least length.
        // Example: length 4 and i 4 give 4-5 = -1, so it throws.
        if ((i2 - (i + 1) | i) < 0) {
            if (i < 0) {
                throw new ArrayIndexOutOfBoundsException(StringFormatter.concat(i, "Index < 0: "));
            }
            throw new ArrayIndexOutOfBoundsException(TextUtil.concat(i, i2, "Index > length: ", ", "));
        }
        return this.bytes[this.offset + i];
    }

    @Override
    public final byte unsafeByteAt(int i) {
        return this.bytes[this.offset + i];
    }

    @Override
    public final int getOffset() {
        return this.offset;
    }

    @Override
    public final int getLength() {
        return this.length;
    }

    @Override
    public final void copyTo(byte[] bArr, int i) {
        // Copies the first i bytes of the slice to the start of the target.
        System.arraycopy(this.bytes, this.offset, bArr, 0, i);
    }
}
