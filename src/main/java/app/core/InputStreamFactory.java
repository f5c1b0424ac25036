package app.core;

import java.io.InputStream;

public final class InputStreamFactory implements ModelLoaderFactory {
    public final BitmapPool pool;

    public InputStreamFactory(BitmapPool bitmapPool) {
        this.pool = bitmapPool;
    }

    @Override
    public final Class getDataClass() {
        return InputStream.class;
    }

    @Override
    public final DataFetcher loadData(Object obj) {
        // The model must be an InputStream. Every fetcher created shares this factory's pool.
        InputStream data = (InputStream) obj;
        return new PinnedDns(data, this.pool);
    }
}
