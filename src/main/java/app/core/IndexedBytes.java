/*
 * Pairs a byte array with an integer index and holds the array reference.
 */
package app.core;

public final class IndexedBytes {
    public final int index;
    public final byte[] bytes;

    public IndexedBytes(byte[] bArr, int i) {
        this.index = i;
        this.bytes = bArr;
    }
}
