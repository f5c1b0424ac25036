/*
 * Message builder whose clone returns copyBuilder() and whose default instance is the inherited
 * defaultInstance field.
 */
package app.core;

public final class GeneratedMessageBuilder extends AbstractMessageBuilder implements MessageOrBuilder {
    @Override
    public final Object clone() {
        return copyBuilder();
    }

    @Override
    public final GeneratedMessageBase getDefaultInstanceForType() {
        return defaultInstance;
    }

    public GeneratedMessageBuilder(GeneratedMessageBase messageLite) {
        super(messageLite);
    }
}
