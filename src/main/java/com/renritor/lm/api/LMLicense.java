package com.renritor.lm.api;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * A product license. An imported license is RSA-encrypted with the product's private key; once
 * decrypted it is properties text with the keys id, type (an LMLicenseType name), issued, starts,
 * ends (ISO dates, ends optional), flags (hex), product, version, owner.id, owner.company,
 * owner.name and owner.email.
 */
public class LMLicense {

    /**
     * Set on licenses that are sold as a subscription.
     */
    public static final long FLAG_SUBSCRIPTION = 0x0001;

    private final byte[] encoded;
    private final String licenseId;
    private final LMLicenseType licenseType;
    private final Date licenseIssueTime;
    private final Date licenseStartTime;
    private final Date licenseEndTime;
    private final long flags;
    private final String productId;
    private final String productVersion;
    private final String ownerId;
    private final String ownerCompany;
    private final String ownerName;
    private final String ownerEmail;

    /**
     * Set after construction and not part of either hash.
     */
    private LMStatusDetails remoteStatus;

    /**
     * A license built in memory; it has no encoded form.
     */
    public LMLicense(
        String licenseId,
        LMLicenseType licenseType,
        Date licenseIssueTime,
        Date licenseStartTime,
        Date licenseEndTime,
        long flags,
        String productId,
        String productVersion,
        String ownerId,
        String ownerCompany,
        String ownerName,
        String ownerEmail
    ) {
        // With no encoded form, getDataHash hashes the fields instead, and the manager keeps this
        // license only in memory.
        this.encoded = null;
        this.licenseId = licenseId;
        this.licenseType = licenseType;
        this.licenseIssueTime = licenseIssueTime;
        this.licenseStartTime = licenseStartTime;
        this.licenseEndTime = licenseEndTime;
        this.flags = flags;
        this.productId = productId;
        this.productVersion = productVersion;
        this.ownerId = ownerId;
        this.ownerCompany = ownerCompany;
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
    }

    /**
     * Reads an encrypted license with the product's public key.
     */
    public LMLicense(byte[] encoded, Key key) throws LMException {
        Properties data = LMUtils.readProperties(encoded, key);
        this.encoded = encoded;
        this.licenseId = data.getProperty("id");
        // The id is required because the manager matches, replaces and deletes licenses by it.
        if (licenseId == null || licenseId.isBlank()) {
            throw new LMException("License data has no license id");
        }
        try {
            // A missing type means STANDARD. The name must match exactly apart from surrounding
            // spaces, or valueOf throws.
            this.licenseType = LMLicenseType.valueOf(data.getProperty("type", LMLicenseType.STANDARD.name()).trim());
            this.licenseIssueTime = LMUtils.parseDate(data.getProperty("issued"));
            this.licenseStartTime = LMUtils.parseDate(data.getProperty("starts"));
            this.licenseEndTime = LMUtils.parseDate(data.getProperty("ends"));
            // Flags are plain hex with no prefix, e.g. "3" sets FLAG_SUBSCRIPTION and 0x2; a
            // missing value means 0.
            this.flags = Long.parseLong(data.getProperty("flags", "0").trim(), 16);
        } catch (RuntimeException e) {
            throw new LMException("Bad data in license " + licenseId, e);
        }
        // The product is not checked here; the manager rejects a license whose product id differs.
        this.productId = data.getProperty("product");
        this.productVersion = data.getProperty("version");
        this.ownerId = data.getProperty("owner.id");
        this.ownerCompany = data.getProperty("owner.company");
        this.ownerName = data.getProperty("owner.name");
        this.ownerEmail = data.getProperty("owner.email");
    }

    public String getLicenseId() {
        return licenseId;
    }

    public LMLicenseType getLicenseType() {
        return licenseType;
    }

    public String getProductId() {
        return productId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Owner name with the company, e.g. "Ann Lee (Acme)".
     */
    public String getOwnerFull() {
        // A null or empty company gives the bare name.
        return ownerCompany == null || ownerCompany.isEmpty() ? ownerName : ownerName + " (" + ownerCompany + ")";
    }

    public Date getLicenseStartTime() {
        return licenseStartTime;
    }

    /**
     * Null when the license never ends.
     */
    public Date getCalculatedLicenseEndTime() {
        return licenseEndTime;
    }

    public boolean isExpired() {
        // Compared with the clock on every call, so the result changes as time passes. A license
        // with no end date never expires.
        return licenseEndTime != null && licenseEndTime.before(new Date());
    }

    public boolean isPendingActivation() {
        return licenseStartTime != null && licenseStartTime.after(new Date());
    }

    public boolean isSubscription() {
        return (flags & FLAG_SUBSCRIPTION) != 0;
    }

    /**
     * Changes whenever the license data changes: a checksum of the encoded form, or of the fields
     * for a license built in memory.
     */
    public String getDataHash() {
        // CRC32 of the encoded bytes. For an in-memory license it covers the fields joined with
        // "|", with null values written as "null".
        return checksum(encoded != null ? encoded : String.join("|",
            licenseId, String.valueOf(licenseType), String.valueOf(licenseIssueTime), String.valueOf(licenseStartTime),
            String.valueOf(licenseEndTime), Long.toHexString(flags), productId, productVersion,
            ownerId, ownerCompany, ownerName, ownerEmail).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Identifies this license and product version when asking the service for a newer license.
     */
    public String getUpdateRequestHash() {
        // Includes the data hash, so a changed license gives a new value even with the same id and
        // version.
        return checksum((licenseId + "|" + productId + "|" + productVersion + "|" + getDataHash()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null for a license built in memory.
     */
    public byte[] getEncoded() {
        // Returns the stored array itself; changing it changes getDataHash.
        return encoded;
    }

    public void setRemoteStatus(LMStatusDetails remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    /**
     * Hex of the CRC32 without leading zeros, so the result is 1 to 8 characters long.
     */
    private static String checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    @Override
    public String toString() {
        return licenseId;
    }
}
