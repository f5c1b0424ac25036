/*
 * Declares the operations for one message type: create, merge from another message, a stream or a
 * byte range, serialize, size, compare, check initialization and make immutable.
 */
package app.core;

public interface MessageSchema {
    boolean equalsMessage(GeneratedMessageBase first, GeneratedMessageBase second);

    int getSerializedSize(GeneratedMessageBase message);

    int getSerializedSizeOf(GeneratedMessageBase message);

    boolean isInitialized(Object message);

    void makeImmutable(Object message);

    void mergeFrom(Object target, Object source);

    void mergeFromStream(Object message, InputReader reader, ExtensionLookup extensions);

    Object newInstance();

    void parseFrom(Object message, byte[] data, int offset, int limit, FailureInfo failureInfo);

    void writeTo(Object message, OutputWriter writer);
}
