/*
 * A ProtoBuilder subclass that only passes its BuilderSource to the parent constructor.
 */
package app.core;

public final class LiteMessageBuilderAlt extends ProtoBuilder {
    public LiteMessageBuilderAlt(BuilderSource source) {
        super(source);
    }
}
