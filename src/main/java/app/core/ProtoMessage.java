/*
 * A message builder built around a GeneratedMessageBase. clone delegates to cloneMessage, and the
 * default instance is the inherited defaultInstance field.
 */
package app.core;

public final class ProtoMessage extends AbstractMessageBuilder implements MessageOrBuilder {
    @Override
    public final Object clone() {
        return cloneMessage();
    }

    @Override
    public final GeneratedMessageBase getDefaultInstanceForType() {
        return defaultInstance;
    }

    public ProtoMessage(GeneratedMessageBase generatedMessage) {
        super(generatedMessage);
    }
}
