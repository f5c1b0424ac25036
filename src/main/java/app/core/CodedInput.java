/*
 * Combines a keystream cipher helper with the abstract API of a field reader. The cipher part
 * turns a nonce and block counter into 64-byte keystream blocks through the subclass's runRounds,
 * then XORs them over the input in 64-byte steps starting at the counter field. The reader part
 * declares typed reads, tag access and the pushLimit/popLimit pair for subclasses to implement.
 * newCodedInput builds an ArrayCodedInput already limited to the given length.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

public abstract class CodedInput {
    /**
     * Base block number: encryptChunks uses counter + i for the i-th 64-byte chunk, so it must be
     * set before encrypting.
     */
    public int counter;
    public Object state;

    /**
     * The round output is copied, the copy is reordered by ChaChaCore.shuffle, and each word is
     * added back to the original before the 16 words are written little-endian into a 64-byte
     * buffer; runRounds must return at least 16 ints, or the put throws.
     */
    public ByteBuffer generateKeyStream(byte[] nonce, int blockCounter) {
        int[] runRounds = runRounds(ChaChaCore.toIntArray(nonce), blockCounter);
        int[] mixed = (int[]) runRounds.clone();
        ChaChaCore.shuffle(mixed);
        for (int i = 0; i < runRounds.length; i++) {
            runRounds[i] = runRounds[i] + mixed[i];
        }
        ByteBuffer order = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        order.asIntBuffer().put(runRounds, 0, 16);
        return order;
    }

    public abstract boolean isAtEnd();

    public abstract int pushLimit(int byteLimit) throws InvalidMessageException;

    public abstract void setSizeLimit(int limit) throws InvalidMessageException;

    public abstract double readDouble();

    public abstract float readFloat();

    public abstract long readUInt64();

    public abstract long readInt64();

    public abstract int readInt32();

    public abstract long readFixed64();

    public abstract int readFixed32();

    public abstract boolean readBool();

    public abstract String readString();

    public abstract String readStringRequireUtf8();

    public abstract int readUInt32();

    public abstract int readEnum();

    public abstract int readSFixed32();

    public abstract long readSFixed64();

    public abstract int readSInt32();

    public abstract long readSInt64();

    public abstract ByteChunk readBytes();

    public abstract int getTag();

    public abstract int getTotalBytesRead();

    public abstract int[] runRounds(int[] input, int counter);

    public abstract int getNonceLength();

    public abstract void popLimit(int oldLimit);

    public void encryptChunks(byte[] nonce, ByteBuffer out, ByteBuffer in) throws GeneralSecurityException {
        // The nonce length is checked before any output is written, so a wrong nonce leaves out
        // untouched.
        if (nonce.length != getNonceLength()) {
            throw new GeneralSecurityException("The nonce length (in bytes) must be " + getNonceLength());
        }
        int remaining = in.remaining();
        // The block count is remaining / 64 + 1: for 130 bytes, blocks 0 and 1 XOR 64 bytes each
        // and block 2 XORs the last 2; for 128 bytes the third block XORs 0 bytes.
        int i = remaining / 64;
        for (int i2 = 0; i2 < i + 1; i2++) {
            ByteBuffer generateKeyStream = generateKeyStream(nonce, this.counter + i2);
            if (i2 == i) {
                ByteOps.xor(out, in, generateKeyStream, remaining % 64);
            } else {
                ByteOps.xor(out, in, generateKeyStream, 64);
            }
        }
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2; for example 3 gives -1 ^ 1 = -2.
     */
    public static int zigZagDecode32(int n) {
        return -(n & 1) ^ (n >>> 1);
    }

    public static long zigZagDecode64(long n) {
        return -(n & 1) ^ (n >>> 1);
    }

    public static ArrayCodedInput newCodedInput(byte[] buffer, int off, int len, boolean bufferIsImmutable) {
        ArrayCodedInput codedInput = new ArrayCodedInput(buffer, off, len, bufferIsImmutable);
        try {
            // The limit is set to len at once, and its checked exception is rethrown as
            // IllegalArgumentException.
            codedInput.pushLimit(len);
            return codedInput;
        } catch (InvalidMessageException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
