package com.renritor.lm.api;

import java.security.Key;

/**
 * Supplies the keys that protect a product's licenses.
 */
public interface LMKeyProvider {

    Key getEncryptionKey(LMProduct product);

    /**
     * May return null; the license manager then fails with an LMException naming the product.
     */
    Key getDecryptionKey(LMProduct product);
}
