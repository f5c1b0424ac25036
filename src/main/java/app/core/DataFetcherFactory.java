/*
 * Picks a data class and a fetcher by the kind fixed at construction. Kind 0 handles ByteBuffer
 * input, kind 1 passes any object through unchanged, and every other value handles
 * ParcelFileDescriptor.
 */
package app.core;

import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;

public final class DataFetcherFactory implements DataFetcherProvider {
    public final int kind;

    public DataFetcherFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Class getDataClass() {
        switch (this.kind) {
            case 0:
                return ByteBuffer.class;
            case 1:
                // Kind 1 declares no data class, so asking for one throws, although buildLoader
                // still works for that kind.
                throw new UnsupportedOperationException("Not implemented");
            default:
                return ParcelFileDescriptor.class;
        }
    }

    @Override
    public final DataFetcher buildLoader(Object obj) {
        switch (this.kind) {
            case 0:
                return new ByteBufferFetcher((ByteBuffer) obj);
            case 1:
                return new PassthroughFetcher(obj);
            default:
                // Any kind other than 0 or 1 ends up here, so the argument must be a
                // ParcelFileDescriptor or the cast fails.
                return new com.bumptech.glide.load.data.ParcelFileDescriptorRewinder((ParcelFileDescriptor) obj);
        }
    }
}
