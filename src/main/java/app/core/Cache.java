package app.core;

import java.io.File;

/** A disk cache of entries kept as files in one folder, valueCount files per entry; edited through Credentials (kind 3). */
public final class Cache {
    public final File directory;
    public final int valueCount;

    public Cache(File directory, int valueCount) {
        this.directory = directory;
        this.valueCount = valueCount;
    }

    // Ends an edit: on success the written files replace the entry's files, else they are dropped.
    public static void completeEdit(Cache cache, Credentials editor, boolean success) {
        synchronized (cache) {
            DiskCacheEntry entry = (DiskCacheEntry) editor.data;
            if (entry.currentEditor != editor) {
                throw new IllegalStateException();
            }
            for (int i = 0; i < cache.valueCount; i++) {
                File dirty = entry.dirtyFiles[i];
                if (success && dirty.exists()) {
                    File clean = entry.cleanFiles[i];
                    clean.delete();
                    dirty.renameTo(clean);
                    entry.lengths[i] = clean.length();
                } else {
                    dirty.delete();
                }
            }
            entry.readable |= success;
            entry.currentEditor = null;
        }
    }
}
