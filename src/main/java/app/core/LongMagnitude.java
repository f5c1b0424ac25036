/*
 * Holds a signed 64-bit integer as a CBOR value whose major type depends on its sign; within one
 * type it orders by absolute value, and it equals only another LongMagnitude with the same value.
 */
package app.core;

import java.util.Arrays;

public final class LongMagnitude extends CborValue {
    public final long value;

    public LongMagnitude(long j) {
        this.value = j;
    }

    @Override
    public int compareTo(Object obj) {
        CborValue cborValue = (CborValue) obj;
        if (getType() != cborValue.getType()) {
            return getType() - cborValue.getType();
        }
        // Ordering by magnitude makes negatives run backwards: -1 sorts before -5, since both
        // share the negative type and 1 < 5.
        long abs = Math.abs(this.value);
        long abs2 = Math.abs(((LongMagnitude) cborValue).value);
        if (abs < abs2) {
            return -1;
        }
        return abs > abs2 ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LongMagnitude longMagnitude = (LongMagnitude) obj;
        return this.value == longMagnitude.value;
    }

    @Override
    public int getType() {
        return majorType(this.value >= 0 ? (byte) 0 : (byte) 32);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Integer.valueOf(getType()), Long.valueOf(this.value)});
    }

    @Override
    public String toString() {
        return Long.toString(this.value);
    }
}
