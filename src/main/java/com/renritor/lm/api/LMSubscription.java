package com.renritor.lm.api;

import java.security.Key;
import java.util.Date;
import java.util.Properties;

/**
 * Subscription of a license, as issued by the license service. Encrypted like a license; the
 * decrypted properties are license (the license id) and expires (an ISO date).
 */
public class LMSubscription {

    private final byte[] encoded;
    private final String licenseId;
    private final Date expirationDate;

    /**
     * The encoded bytes are kept as read, because the manager stores them.
     */
    public LMSubscription(byte[] encoded, Key key) throws LMException {
        Properties data = LMUtils.readProperties(encoded, key);
        this.encoded = encoded;
        this.licenseId = data.getProperty("license");
        try {
            this.expirationDate = LMUtils.parseDate(data.getProperty("expires"));
        } catch (RuntimeException e) {
            throw new LMException("Bad subscription data", e);
        }
        // Both values are required, so isExpired never sees a null date.
        if (licenseId == null || expirationDate == null) {
            throw new LMException("Subscription data has no license or expiration date");
        }
    }

    public String getLicenseId() {
        return licenseId;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isExpired() {
        // Expires at the start of the given day in the local time zone.
        return expirationDate.before(new Date());
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
