/*
 * Final wrapper that only forwards its source to the base constructor.
 */
package app.core;

public final class WrappedStream extends WrapperBase {
    public WrappedStream(WrapperSource source) {
        super(source);
    }
}
