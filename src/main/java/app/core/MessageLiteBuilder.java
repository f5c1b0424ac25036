/*
 * A ProtoBuilder subclass that only hands its BuilderSource to the parent constructor.
 */
package app.core;

public final class MessageLiteBuilder extends ProtoBuilder {
    public MessageLiteBuilder(BuilderSource source) {
        super(source);
    }
}
