package com.dalrinia.vpn.handler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Pluggable key-wrap layer. Production = [KeystoreMmkvKeyWrapper].
 */
public interface MmkvKeyWrapper {
    /**
     * Wraps key material and returns the blob to persist on disk.
     */
    byte[] wrap(byte[] keyMaterial) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Unwraps a previously saved blob back to the plaintext key.
     *
     * @throws MmkvKeyGone when the Keystore key is gone and the blob is dead.
     */
    byte[] unwrap(byte[] blob) throws MmkvKeyGone, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
