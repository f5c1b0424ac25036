/*
 * Encrypts and decrypts byte arrays for MmkvKeyWrapper with an AES-256-GCM key held in the Android
 * Keystore under a fixed alias. wrap creates the key on first use and returns the cipher's IV
 * followed by the ciphertext and tag. unwrap only looks the key up, never creating one. It reports
 * a missing, unrecoverable or invalidated key, a too-short blob and a tag mismatch as MmkvKeyGone,
 * which sets lost key material apart from other errors. The no-argument constructor reaches the
 * default alias through the Kotlin default-argument constructor.
 */
package com.dalrinia.vpn.handler;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreMmkvKeyWrapper implements MmkvKeyWrapper {
    /**
     * Every instance built with the same alias uses the same keystore key.
     */
    private final String alias;

    public KeystoreMmkvKeyWrapper() {
        // Mask bit 1 selects the default alias.
        this(null, 1, null);
    }

    /**
     * Purpose 3 is ENCRYPT | DECRYPT. The key needs no user authentication and, from API 28, stays
     * usable while the device is locked. StrongBox is requested only when asked for and only on
     * API 28 or later.
     */
    private final SecretKey generate(boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder partial = new KeyGenParameterSpec.Builder(this.alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding");
        KeyGenParameterSpec.Builder builder = partial.setKeySize(256).setUserAuthenticationRequired(false);
        if (Build.VERSION.SDK_INT >= 28 && strongBox) {
            builder.setIsStrongBoxBacked(true);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            builder.setUnlockedDeviceRequired(false);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(builder.build());
        SecretKey generatedKey = generator.generateKey();
        return generatedKey;
    }

    /**
     * The AndroidKeyStore must be loaded before use; it takes a null parameter and needs no stream
     * or password.
     */
    private final java.security.KeyStore keyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Used only by wrap, so encryption may create the key while decryption never does.
     */
    private final SecretKey secretKeyOrCreate() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        Key key;
        java.security.KeyStore store = keyStore();
        String alias = this.alias;
        key = store.getKey(alias, null);
        SecretKey existing = key instanceof SecretKey ? (SecretKey) key : null;
        if (existing != null) {
            return existing;
        }
        // Prefer a StrongBox-backed key where available, fall back to a regular one.
        try {
            return generate(Build.VERSION.SDK_INT >= 28);
        } catch (Exception e) {
            return generate(false);
        }
    }

    /**
     * Used by unwrap. A missing alias or an unrecoverable key becomes MmkvKeyGone. An alias that
     * exists but yields no SecretKey raises IllegalStateException, which is not treated as key
     * loss.
     */
    private final SecretKey secretKeyOrGone() throws MmkvKeyGone, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Key key;
        java.security.KeyStore store = keyStore();
        if (!store.containsAlias(this.alias)) {
            throw new MmkvKeyGone("alias missing");
        }
        try {
            String alias = this.alias;
            key = store.getKey(alias, null);
            SecretKey nonNull = key instanceof SecretKey ? (SecretKey) key : null;
            if (nonNull != null) {
                return nonNull;
            }
            // The alias is checked again to tell a key deleted between the two lookups apart from
            // an entry of the wrong type.
            if (!store.containsAlias(this.alias)) {
                throw new MmkvKeyGone("alias vanished");
            }
            throw new IllegalStateException("alias present, key not readable");
        } catch (UnrecoverableKeyException e) {
            throw new MmkvKeyGone("unrecoverable");
        }
    }

    @Override
    public byte[] unwrap(byte[] blob) throws MmkvKeyGone, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Anything shorter than the 12-byte IV plus one byte is rejected as MmkvKeyGone before the
        // keystore is touched.
        if (blob.length < 13) {
            throw new MmkvKeyGone("blob too short");
        }
        SecretKey key = secretKeyOrGone();
        // Blob layout: 12-byte IV followed by the ciphertext with its GCM tag.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE. The IV is taken from the first 12 bytes, and the tag is 128
            // bits long.
            cipher.init(2, key, new GCMParameterSpec(128, blob, 0, 12));
            byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
            return plain;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw new MmkvKeyGone("invalidated");
        } catch (AEADBadTagException e) {
            throw new MmkvKeyGone("tag mismatch");
        }
    }

    @Override
    public byte[] wrap(byte[] plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is ENCRYPT_MODE. No IV is passed, so the provider generates one. It is prepended
        // to the output, and unwrap reads it back as the first 12 bytes.
        cipher.init(1, secretKeyOrCreate());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        return ArraysKt.plus(iv, encrypted);
    }

    public KeystoreMmkvKeyWrapper(String alias) {
        this.alias = alias;
    }

    /**
     * Kotlin default-argument bridge: when bit 0 of mask is set, alias was omitted and the default
     * alias replaces it.
     */
    public KeystoreMmkvKeyWrapper(String alias, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "asmo_mmkv_wrap_v1" : alias);
    }
}
