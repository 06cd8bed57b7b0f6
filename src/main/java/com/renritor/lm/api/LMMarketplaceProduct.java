/*
 * Decrypts a marketplace product identifier with the given key and keeps it as trimmed UTF-8 text.
 */
package com.renritor.lm.api;

import java.nio.charset.StandardCharsets;
import java.security.Key;

/**
 * Marketplace product identifier, encrypted with the product's private key.
 */
public class LMMarketplaceProduct {

    private final String productIdentifier;

    public LMMarketplaceProduct(byte[] encryptedIdentifier, Key key) throws LMException {
        // Every exception, including a key that is not an RSA key, comes out as an LMException.
        try {
            this.productIdentifier = new String(LMEncryption.decrypt(encryptedIdentifier, key), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            throw new LMException("Error decrypting marketplace product identifier", e);
        }
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
