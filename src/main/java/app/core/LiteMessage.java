/*
 * Base for messages that serialize themselves into an exactly sized byte array, using a codec
 * looked up per concrete class from CodecRegistry.
 */
package app.core;

import java.io.IOException;

public abstract class LiteMessage {
    protected int memoizedSize;

    public abstract int computeSerializedSize(MessageCodec codec);

    public final byte[] toByteArray() {
        try {
            // The cast requires every subclass to be a LiteMessageImpl; any other subclass throws
            // ClassCastException here.
            LiteMessageImpl message = (LiteMessageImpl) this;
            // The buffer is sized exactly to the reported serialized size, so the remaining-bytes
            // check below catches a codec that writes fewer bytes than it reported.
            byte[] bArr = new byte[message.getSerializedSize()];
            ByteArrayOutput output = new ByteArrayOutput(bArr, bArr.length);
            MessageCodec codec = CodecRegistry.INSTANCE.codecFor(message.getClass());
            OutputWriter writer = output.writer;
            // Reuses the output's existing writer if it has one, otherwise wraps the output in a
            // new writer.
            if (writer == null) {
                writer = new OutputWriter(output);
            }
            codec.writeTo(message, writer);
            if (bArr.length - output.position == 0) {
                return bArr;
            }
            throw new IllegalStateException("Did not write as much data as expected.");
        } catch (IOException e) {
            Class<?> cls = getClass();
            throw new RuntimeException(LogHelper2.concat("Serializing ", cls.getName(), " to a byte array threw an IOException (should never happen)."), e);
        }
    }
}
