/*
 * Glide rewinder factory for InputStream data. build wraps each stream, together with the shared
 * array pool, in a PinnedDns rewinder, and getDataClass reports the data type it handles.
 */
package app.core;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.InputStream;

public final class InputStreamFactory implements DataRewinder.Factory {
    public final ArrayPool pool;

    public InputStreamFactory(ArrayPool bitmapPool) {
        this.pool = bitmapPool;
    }

    @Override
    public final Class getDataClass() {
        return InputStream.class;
    }

    @Override
    public final DataRewinder build(Object obj) {
        InputStream data = (InputStream) obj;
        return new PinnedDns(data, this.pool);
    }
}
