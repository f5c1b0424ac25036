/*
 * Builder subtype that only forwards a binder wrapper to its parent constructor and adds nothing
 * of its own.
 */
package app.core;

public final class BaseWrapper extends ProtoBuilder {
    public BaseWrapper(BinderWrapper binderWrapper) {
        super(binderWrapper);
    }
}
