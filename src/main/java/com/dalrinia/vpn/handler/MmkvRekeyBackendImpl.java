/*
 * Runs the key-migration backend on the MMKV SDK. fingerprint opens a live store and hashes its
 * sorted key names through digestOf. isOn hashes a throwaway copy of the store's files under
 * cacheDir and compares the result, so a value from fingerprint can serve as its expected value.
 * reKey re-encrypts in place, and fingerprint, isOn and reKey report failures as null or false.
 */
package com.dalrinia.vpn.handler;

import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Production [MmkvRekeyBackend] backed by the real MMKV SDK. MMKV is partition
 * per instance, so re-keying / verifying / wiping one id never touches another.
 */
public final class MmkvRekeyBackendImpl implements MmkvRekeyBackend {
    /**
     * Parent of the mmkv_probe scratch directory, which isOn recreates and deletes on every call.
     */
    private final File cacheDir;

    public MmkvRekeyBackendImpl(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** "<key count>:<hex SHA-256 over the sorted keys, each followed by a zero byte>". */
    private final String digestOf(com.tencent.mmkv.MMKV s) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        String[] allKeys = s.allKeys();
        String[] plus = allKeys;
        if (plus == null) {
            plus = new String[0];
        }
        if (plus.length != 0) {
            // Sorting a copy makes the digest independent of the order in which MMKV returns keys;
            // a null key list counts as empty.
            plus = Arrays.copyOf(plus, plus.length);
            if (plus.length > 1) {
                Arrays.sort(plus);
            }
        }
        List<String> sorted = ArraysKt.asList(plus);
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        for (String k : sorted) {
            byte[] bytes = k.getBytes(Charsets.UTF_8);
            digest.update(bytes);
            // The zero byte after each key keeps sets such as {"ab"} and {"a","b"} from hashing
            // the same input.
            digest.update((byte) 0);
        }
        int size = sorted.size();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int index = 0;
        for (byte b : digest.digest()) {
            index++;
            if (index > 1) {
                sb.append("");
            }
            sb.append(formatByte(b));
        }
        sb.append("");
        // Example: keys b and a hash as a\0b\0 and yield "2:" plus 64 hex digits, since SHA-256
        // gives 32 bytes at two digits each.
        return size + ":" + sb.toString();
    }

    private static CharSequence formatByte(byte b) {
        return String.format("%02x", java.util.Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    @Override // com.dalrinia.vpn.handler.MmkvRekeyBackend
    public String fingerprint(String id, String key) {
        try {
            com.tencent.mmkv.MMKV store = com.tencent.mmkv.MMKV.mmkvWithID(id, 2, key);
            return digestOf(store);
        } catch (Exception e) {
            return null;
        }
    }

    @Override // com.dalrinia.vpn.handler.MmkvRekeyBackend
    public boolean isOn(String id, String key, String expectedFpr) {
        String str = id;
        File src = new File(com.tencent.mmkv.MMKV.getRootDir());
        File tmpDir = new File(this.cacheDir, "mmkv_probe");
        // Clearing first matters because copyTo runs with overwrite false and would throw on a
        // leftover file, turning the probe into false.
        FilesKt.deleteRecursively(tmpDir);
        tmpDir.mkdirs();
        // Discard recovery only for this probe of a copy: a miskeyed copy is reset
        // locally instead of the live store.
        MmkvRecoverHandler.INSTANCE.getProbing().set(Boolean.TRUE);
        try {
            List<String> names = CollectionsKt.listOf(new String[]{str, str + ".crc"});
            for (String name : names) {
                File file = new File(src, name);
                if (!file.exists()) {
                    file = null;
                }
                if (file != null) {
                    FilesKt.copyTo(file, new File(tmpDir, name), false, 8192);
                }
            }
            // Using tmpDir as the root keeps the probe off the live files in MMKV's root
            // directory.
            com.tencent.mmkv.MMKV s = com.tencent.mmkv.MMKV.mmkvWithID(str, 1, key, tmpDir.getAbsolutePath());
            try {
                return Intrinsics.areEqual(digestOf(s), expectedFpr);
            } finally {
                s.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            // The flag is per thread and is reset on every exit path, so later corruption on this
            // thread goes back to salvaging recovery.
            MmkvRecoverHandler.INSTANCE.getProbing().set(Boolean.FALSE);
            FilesKt.deleteRecursively(tmpDir);
        }
    }

    @Override // com.dalrinia.vpn.handler.MmkvRekeyBackend
    public boolean reKey(String id, String oldKey, String newKey) {
        try {
            // Any exception, such as a failed open, is reported as false, the same as a rejected
            // re-key.
            return com.tencent.mmkv.MMKV.mmkvWithID(id, 2, oldKey).reKey(newKey);
        } catch (Exception e) {
            return false;
        }
    }

    @Override // com.dalrinia.vpn.handler.MmkvRekeyBackend
    public void wipe(String id) {
        com.tencent.mmkv.MMKV.removeStorage(id);
    }
}
