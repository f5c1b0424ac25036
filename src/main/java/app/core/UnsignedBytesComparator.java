/*
 * Orders byte arrays lexicographically with each byte read as unsigned; the first differing byte
 * decides, and when one array is a prefix of the other the shorter sorts first.
 */
package app.core;

import java.util.Comparator;

public enum UnsignedBytesComparator implements Comparator {
    INSTANCE;

    @Override
    public int compare(Object obj, Object obj2) {
        byte[] bArr = (byte[]) obj;
        byte[] bArr2 = (byte[]) obj2;
        int min = Math.min(bArr.length, bArr2.length);
        for (int i = 0; i < min; i++) {
            // The result is a byte difference rather than just -1 or 1: 0x80 against 0x7F gives
            // 128 - 127 = 1.
            int i2 = (bArr[i] & 255) - (bArr2[i] & 255);
            if (i2 != 0) {
                return i2;
            }
        }
        return bArr.length - bArr2.length;
    }

    @Override
    public String toString() {
        return "UnsignedBytes.lexicographicalComparator() (pure Java version)";
    }
}
