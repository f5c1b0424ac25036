package com.dalrinia.vpn.handler;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Production binding of the MMKV key migration: the wrapped key blob lives at
 * {@code filesDir/mmkv_key}, is wrapped by [KeystoreMmkvKeyWrapper], and the
 * per-instance MMKV operations go through [MmkvRekeyBackendImpl].
 */
public final class MmkvKeystoreBindingKt {

    /**
     * The blob sits in filesDir, so clearing the cache leaves it in place. The backend uses
     * cacheDir only for throwaway probe copies.
     */
    public static final MmkvKeyMigration mmkvMigration(Context context, List<String> ids, String legacyKey) {
        File rootDir = context.getFilesDir();
        File blob = new File(rootDir, "mmkv_key");
        KeystoreMmkvKeyWrapper wrapper = new KeystoreMmkvKeyWrapper(null, 1, null);
        File cacheDir = context.getCacheDir();
        MmkvRekeyBackendImpl backend = new MmkvRekeyBackendImpl(cacheDir);
        return new MmkvKeyMigration(blob, wrapper, backend, ids, legacyKey);
    }
}
