/*
 * Reads unsigned big-endian values and raw byte runs from a ByteBuffer, and each read moves the
 * buffer's position forward. readByte and readUnsignedShort throw NotEnoughBytesException when
 * bytes run out, while read returns -1 and skip stops at the limit. updateDigest feeds a byte
 * array and then the eight bytes of a long into a MessageDigest, using the buffer as scratch space
 * while it holds the buffer's lock.
 */
package app.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public final class ByteBufferReader implements ByteReader, Skippable {

    public final ByteBuffer buffer;

    /**
     * Eight bytes is exactly room for the one long that updateDigest writes, and allocate gives
     * big-endian order by default.
     */
    public ByteBufferReader() {
        this.buffer = ByteBuffer.allocate(8);
    }

    @Override
    public short readByte() throws NotEnoughBytesException {
        if (buffer.remaining() < 1) {
            throw new NotEnoughBytesException();
        }
        return (short) (buffer.get() & 0xFF);
    }

    public ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer;
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public int readUnsignedShort() throws NotEnoughBytesException {
        // Java evaluates operands left to right, so the first byte becomes the high byte: 0x12
        // then 0x34 gives 0x1234. If only one byte remains, it is consumed before the exception is
        // thrown.
        return (readByte() << 8) | readByte();
    }

    @Override
    public void updateDigest(byte[] bytes, Object o, MessageDigest messageDigest) {
        Long p = (Long) o;
        messageDigest.update(bytes);
        synchronized (buffer) {
            ((Buffer) buffer).position(0);
            messageDigest.update(buffer.putLong(p.longValue()).array());
        }
    }

    @Override
    public int read(byte[] bytes, int i) {
        int available = Math.min(i, buffer.remaining());
        if (available == 0) {
            return -1;
        }
        buffer.get(bytes, 0, available);
        return available;
    }

    @Override
    public long skip(long i) {
        int available = (int) Math.min(buffer.remaining(), i);
        ((Buffer) buffer).position(buffer.position() + available);
        return available;
    }
}
