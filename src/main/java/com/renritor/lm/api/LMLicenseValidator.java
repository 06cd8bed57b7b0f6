package com.renritor.lm.api;

import com.renritor.lm.api.validation.LicenseCheckResult;

/**
 * Checks licenses beyond their own data, and keeps the results.
 */
public interface LMLicenseValidator {

    /**
     * Throws when the license is not valid. The manager treats a normal return as acceptance.
     */
    void validateLicense(LMLicenseManager licenseManager, String clientId, LMProduct product, LMLicense license) throws LMValidateException;

    void clearLicenseCache(String licenseId);

    /**
     * Drops the results for all licenses; the manager calls this before a check for a client id.
     */
    void clearLicenseCache();

    /**
     * Null when the license was not checked or is valid.
     */
    String getLicenseValidationStatusMessage(LMLicense license);

    LicenseCheckResult getLicenseValidationStatus(LMLicense license);

    LMReleaseInfo getValidationReleaseInfo(LMLicense license);
}
