/*
 * Reads key/value rows from a content provider and answers three settings interfaces. queryMap and
 * queryValue each acquire an unstable client for a fixed URI and query it with the given selection
 * arguments. A missing client, a null cursor, a cut-off read or a RemoteException becomes a
 * ProviderException, and the client is released in finally. resolve compares two versions from a
 * ResolveStrategy, and getValue reads one of three flags picked by type.
 */
package app.core;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.HashMap;

public final class ContentProviderHelper implements ProviderSettingsSource, ProviderSettingsCallback,
        ProviderSettingsListener {

    /**
     * Picks getValue's branch: 0 reads the integer flag, 1 the boolean flag, and any other value
     * the default boolean flag.
     */
    public final int type;

    public ContentProviderHelper(int type) {
        this.type = type;
    }

    /**
     * An empty other returns target untouched. Otherwise, a target not flagged owned is replaced
     * before any write. The replacement is a new map when target is empty, or a map built from it
     * and flagged owned, so an unowned caller map never receives the entries. The result is frozen
     * and then filled.
     */
    public static final MergeableMap mergeMaps(Object obj, Object obj2) {
        MergeableMap target = (MergeableMap) obj;
        MergeableMap other = (MergeableMap) obj2;
        if (!other.isEmpty()) {
            if (!target.owned) {
                if (target.isEmpty()) {
                    target = new MergeableMap();
                } else {
                    target = new MergeableMap(target);
                    target.owned = true;
                }
            }
            target.freeze();
            if (!other.isEmpty()) {
                target.putAll(other);
            }
        }
        return target;
    }

    public static HashMap queryMap(ContentResolver contentResolver, String[] strArr, ProviderQueryCallback providerQueryCallback) throws ProviderException {
        Uri uri = ProviderUris.mapUri;
        ContentProviderClient acquireUnstableContentProviderClient = contentResolver.acquireUnstableContentProviderClient(uri);
        if (acquireUnstableContentProviderClient == null) {
            throw new ProviderException("Unable to acquire ContentProviderClient");
        }
        try {
            try (Cursor query = acquireUnstableContentProviderClient.query(uri, null, null, strArr, null)) {
                if (query == null) {
                    throw new ProviderException("ContentProvider query returned null cursor");
                }
                // The map is sized to the row count with load factor 1.0, so all rows fit without
                // rehashing. Column 0 is the key and column 1 the value, and a repeated key keeps
                // the later row's value.
                HashMap hashMap = new HashMap(query.getCount(), 1.0f);
                while (query.moveToNext()) {
                    hashMap.put(query.getString(0), query.getString(1));
                }
                // moveToNext also returns false when the cursor stops early, so only a cursor past
                // its last row counts as a full read; otherwise the partial map is dropped and
                // ProviderException is thrown.
                if (query.isAfterLast()) {
                    return hashMap;
                }
                throw new ProviderException("Cursor read incomplete (ContentProvider dead?)");
            }
        } catch (RemoteException e) {
            throw new ProviderException("ContentProvider query failed", e);
        } finally {
            // Runs after try-with-resources has closed the cursor, both on success and on every
            // exception.
            acquireUnstableContentProviderClient.release();
        }
    }

    public static String queryValue(ContentResolver contentResolver, String str) throws ProviderException {
        Uri uri = ProviderUris.valueUri;
        ContentProviderClient acquireUnstableContentProviderClient = contentResolver.acquireUnstableContentProviderClient(uri);
        if (acquireUnstableContentProviderClient == null) {
            throw new ProviderException("Unable to acquire ContentProviderClient");
        }
        try {
            try (Cursor query = acquireUnstableContentProviderClient.query(uri, null, null, new String[]{str}, null)) {
                if (query == null) {
                    throw new ProviderException("ContentProvider query returned null cursor");
                } else if (query.moveToFirst()) {
                    return query.getString(1);
                } else {
                    return null;
                }
            }
        } catch (RemoteException e) {
            throw new ProviderException("ContentProvider query failed", e);
        } finally {
            acquireUnstableContentProviderClient.release();
        }
    }

    @Override
    public ResolveResult resolve(Context context, String str, ResolveStrategy resolveStrategy) {
        ResolveResult result = new ResolveResult();
        result.localVersion = resolveStrategy.getLocalVersion(context, str);
        int anInt = 1;
        result.remoteVersion = resolveStrategy.getRemoteVersion(context, str, true);
        int i = result.localVersion;
        if (i != 0 || result.remoteVersion != 0) {
            if (i >= result.remoteVersion) {
                anInt = -1;
            }
        } else {
            // Neither version is available.
            anInt = 0;
        }
        result.selection = anInt;
        return result;
    }

    @Override
    public Object getValue() {
        switch (this.type) {
            case 0:
                IntFlagSource.INSTANCE.get();
                // The get() results are discarded. For type 0 the Long is narrowed to int, keeping
                // only its low 32 bits, so 4294967297L comes back as 1.
                return (int) ((Long) IntFlags.flag.read()).longValue();
            case 1:
                BoolFlagSource.INSTANCE.get();
                Boolean bool = (Boolean) BoolFlags.flag.read();
                bool.getClass();
                return bool;
            default:
                DefaultBoolFlagSource.INSTANCE.get();
                Boolean bool2 = (Boolean) DefaultBoolFlags.flag.read();
                bool2.getClass();
                return bool2;
        }
    }

}
