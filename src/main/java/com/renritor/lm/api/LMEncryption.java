package com.renritor.lm.api;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers: license data is encrypted with the product's private key, so anyone holding the
 * public key can read it but only the issuer can write it.
 */
public class LMEncryption {

    private static final String ALGORITHM = "RSA";
    /**
     * The issuer must use this same PKCS#1 v1.5 transformation, or decryption fails.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Builds a public key from its X.509 encoding.
     */
    public static Key generatePublicKey(byte[] keyData) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(keyData));
    }

    /**
     * Decrypts data made of whole cipher blocks, one block per key length.
     */
    public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
        // A new Cipher is made on each call, since Cipher instances are not thread-safe.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Block size in bytes is the modulus length rounded up to whole bytes: a 2048-bit key
        // gives (2048 + 7) / 8 = 256.
        int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Each block is decrypted on its own, and the plain texts are joined in order.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            result.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return result.toByteArray();
    }
}
