/*
 * Shared singleton of BaseMessageCodec that adds no behaviour of its own.
 */
package app.core;

public final class NoOpMessageCodec extends BaseMessageCodec {
    public static final NoOpMessageCodec INSTANCE = new NoOpMessageCodec();
}
