package com.dalrinia.vpn.handler;

/**
 * Per-instance MMKV operations behind the key migration.
 */
public interface MmkvRekeyBackend {
    /** Re-encrypt [id] from [oldKey] to [newKey] in place. true only on success. */
    boolean reKey(String id, String oldKey, String newKey);

    /** SHA-256 fingerprint of the sorted key set of [id] opened with [key], or null on failure. */
    String fingerprint(String id, String key);

    /** Open [id] from a COPY of its files with [key] and check its fingerprint == [expectedFpr]. */
    boolean isOn(String id, String key, String expectedFpr);

    /** Delete [id]'s storage. */
    void wipe(String id);
}
