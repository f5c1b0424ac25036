/*
 * Holds one disk cache key's record: for each of the cache's valueCount slots it keeps a length, a
 * clean file and a temporary dirty file in the cache directory. The constructor builds all the
 * paths once from the key. buildLengthsString renders the lengths as text.
 */
package app.core;

import java.io.File;

public final class DiskCacheEntry {
    public Credentials currentEditor;
    public final String key;
    public final long[] lengths;
    public boolean readable;
    public final Cache cache;
    public final File[] cleanFiles;
    public final File[] dirtyFiles;

    public DiskCacheEntry(final Cache diskCache, final String key) {
        this.cache = diskCache;
        this.key = key;
        final int valueCount = diskCache.valueCount;
        final int indexLength = valueCount;
        final File directory = diskCache.directory;
        this.lengths = new long[valueCount];
        this.cleanFiles = new File[indexLength];
        this.dirtyFiles = new File[valueCount];
        final StringBuilder builder = new StringBuilder(key);
        builder.append('.');
        // Paths are key.i and key.i.tmp. For example, key "ab" and slot 2 give ab.2 and ab.2.tmp.
        // Cutting the builder back to this length lets the next slot reuse it.
        final int truncateTo = builder.length();
        for (int i = 0; i < indexLength; ++i) {
            builder.append(i);
            this.cleanFiles[i] = new File(directory, builder.toString());
            builder.append(".tmp");
            this.dirtyFiles[i] = new File(directory, builder.toString());
            builder.setLength(truncateTo);
        }
    }

    public final String buildLengthsString() {
        final StringBuilder builder = new StringBuilder();
        for (final long n : this.lengths) {
            // Each length gets a leading space, so lengths 5 and 12 give " 5 12". With zero slots
            // the result is an empty string.
            builder.append(' ').append(n);
        }
        return builder.toString();
    }
}
