/*
 * Memory accessor over sun.misc.Unsafe that builds float, double and boolean access from int, long
 * and byte primitives. Floats and doubles are stored and read as raw bit patterns. Byte and
 * boolean writes go through MemoryUtil's byte-order-specific helpers. Each method switches on
 * variant, but cases 0 and 1 run the same code as the fallthrough path, so variant does not change
 * behaviour in these methods.
 */
package app.core;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends MemoryAccessor {

    public final int variant;

    public UnsafeMemoryAccessor(final Unsafe delegate, final int variant) {
        super(delegate);
        this.variant = variant;
    }

    @Override
    public final double getDouble(final long fieldOffset, final Object target) {
        switch (variant) {
            case 0:
            case 1:
                // The bits are reinterpreted exactly, so a -0.0 stored by putDouble reads back as
                // -0.0.
                return Double.longBitsToDouble(getLong(fieldOffset, target));
        }
        return Double.longBitsToDouble(getLong(fieldOffset, target));
    }

    @Override
    public final void putByte(final Object target, final long fieldOffset, final byte value) {
        switch (variant) {
            case 0:
            case 1:
                // The helper is chosen by the byte order recorded in MemoryUtil.bigEndian.
                if (MemoryUtil.bigEndian) {
                    MemoryUtil.putByteBigEndian(target, fieldOffset, value);
                } else {
                    MemoryUtil.putByteLittleEndian(target, fieldOffset, value);
                }
                return;
        }
        if (MemoryUtil.bigEndian) {
            MemoryUtil.putByteBigEndian(target, fieldOffset, value);
        } else {
            MemoryUtil.putByteLittleEndian(target, fieldOffset, value);
        }
    }

    @Override
    public final void putDouble(final Object target, final long fieldOffset, final double value) {
        switch (variant) {
            case 0:
            case 1:
                // Stores the 64-bit pattern from doubleToLongBits, so getDouble can reverse it
                // with longBitsToDouble.
                putLong(target, fieldOffset, Double.doubleToLongBits(value));
                return;
        }
        putLong(target, fieldOffset, Double.doubleToLongBits(value));
    }

    @Override
    public final void putFloat(final Object target, final long fieldOffset, final float value) {
        switch (variant) {
            case 0:
            case 1:
                // putInt takes the value first and the target last, the reverse of this method's
                // own parameter order.
                putInt(Float.floatToIntBits(value), fieldOffset, target);
                return;
        }
        putInt(Float.floatToIntBits(value), fieldOffset, target);
    }

    @Override
    public final void putBoolean(final Object target, final long fieldOffset, final boolean value) {
        switch (variant) {
            case 0:
            case 1:
                if (MemoryUtil.bigEndian) {
                    // true is written as byte 1 and false as byte 0.
                    MemoryUtil.putByteBigEndian(target, fieldOffset, (byte) (value ? 1 : 0));
                } else {
                    MemoryUtil.putByteLittleEndian(target, fieldOffset, (byte) (value ? 1 : 0));
                }
                return;
        }
        if (MemoryUtil.bigEndian) {
            MemoryUtil.putByteBigEndian(target, fieldOffset, (byte) (value ? 1 : 0));
        } else {
            MemoryUtil.putByteLittleEndian(target, fieldOffset, (byte) (value ? 1 : 0));
        }
    }

    @Override
    public final float getFloat(final long fieldOffset, final Object target) {
        switch (variant) {
            case 0:
            case 1:
                return Float.intBitsToFloat(getInt(fieldOffset, target));
        }
        return Float.intBitsToFloat(getInt(fieldOffset, target));
    }

    @Override
    public final boolean getBoolean(final long fieldOffset, final Object target) {
        switch (variant) {
            case 0:
            case 1:
                // Reads the aligned 4-byte int that contains the byte, shifts the byte down, and
                // treats any nonzero low byte as true. For offset 13, both orders read the int at
                // 12. Little-endian shifts by (13 & 3) * 8 = 8. Big-endian shifts by (~13 & 3) * 8
                // = 16.
                return MemoryUtil.bigEndian
                        ? (byte) (MemoryUtil.accessor.getInt(fieldOffset & ~3L, target) >>> (int) (((~fieldOffset) & 3) << 3)) != 0
                        : (byte) (MemoryUtil.accessor.getInt(fieldOffset & ~3L, target) >>> (int) ((fieldOffset & 3) << 3)) != 0;
        }
        return MemoryUtil.bigEndian
                ? (byte) (MemoryUtil.accessor.getInt(fieldOffset & ~3L, target) >>> (int) (((~fieldOffset) & 3) << 3)) != 0
                : (byte) (MemoryUtil.accessor.getInt(fieldOffset & ~3L, target) >>> (int) ((fieldOffset & 3) << 3)) != 0;
    }
}
