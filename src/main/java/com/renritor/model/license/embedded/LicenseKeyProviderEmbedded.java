/*
 * Supplies the keys used to read product licenses. The public key for a product is loaded from
 * "keys/<product id>-public.key" inside the application's contributor bundle and decoded into a
 * key, while no encryption key is offered. A missing file or any read or decode error is logged
 * and yields null.
 */
package com.renritor.model.license.embedded;

import com.renritor.lm.api.LMEncryption;
import com.renritor.lm.api.LMKeyProvider;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMUtils;

import java.io.InputStream;
import java.net.URL;
import java.security.Key;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;

class LicenseKeyProviderEmbedded implements LMKeyProvider {
    private static final Log log = Log.getLog(LicenseKeyProviderEmbedded.class);

    @Override
    public Key getEncryptionKey(LMProduct product) {
        // No key for encrypting is provided here; only the decryption side is served.
        return null;
    }

    @Override
    public Key getDecryptionKey(LMProduct product) {
        String productId = product.getId();
        String keyFile = "keys/" + productId + "-public.key";
        URL keyURL = ApplicationRegistry.getInstance().getApplication().getContributorBundle().getResource(keyFile);
        if (keyURL != null) {
            // The stream is closed by try-with-resources whether decoding succeeds or throws.
            try (InputStream keyStream = keyURL.openStream()) {
                byte[] keyData = LMUtils.readEncryptedString(keyStream);
                return LMEncryption.generatePublicKey(keyData);
            } catch (Exception e) {
                // Any failure, whether I/O or a malformed key, is logged and turned into a null
                // key instead of an exception.
                log.error(e);
                return null;
            }
        } else {
            log.error("Public key file not found for product " + productId);
            return null;
        }
    }
}
