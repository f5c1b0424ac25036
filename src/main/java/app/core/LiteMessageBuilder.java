/*
 * A concrete builder for a BaseMessage. clone delegates to cloneBuilder, and the default instance
 * comes from the base builder's defaultInstance field.
 */
package app.core;

public final class LiteMessageBuilder extends BaseBuilder implements MessageAccess {
    @Override
    public final Object clone() {
        return cloneBuilder();
    }

    @Override
    public final BaseMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    public LiteMessageBuilder(BaseMessage message) {
        super(message);
    }
}
