/*
 * Holds shared defaults: a lazily built dispatcher and one codec pairing an encoder with a
 * decoder.
 */
package app.core;

public abstract class Defaults {
    public static final Lazy defaultDispatcher = LazyFactory.create(Initializers.DEFAULT_INITIALIZER);
    public static final Codec defaultCodec = new Codec(new CodecEncoder(), new CodecDecoder());
}
