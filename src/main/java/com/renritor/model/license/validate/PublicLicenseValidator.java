/*
 * Validates licenses against the public licensing service and caches check results in memory,
 * keyed by license id plus data hash. validateLicense calls LMPublicAPI.checkLicenseStatus only on
 * a cache miss or when a subscription license has no subscription data. It then throws
 * LMValidateException for any non-VALID status and for missing or expired subscriptions. The
 * remaining methods read or clear the same HashMap, which PUBLIC_LICENSE_VALIDATOR shares.
 */
package com.renritor.model.license.validate;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseValidator;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMReleaseInfo;
import com.renritor.lm.api.LMStatusDetails;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUtils;
import com.renritor.lm.api.LMValidateException;
import com.renritor.lm.api.validation.LicenseCheckResult;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.Log;

/**
 * Public license validator
 */
public class PublicLicenseValidator implements LMLicenseValidator {

    public static final LMLicenseValidator PUBLIC_LICENSE_VALIDATOR = new PublicLicenseValidator();

    private static final Log log = Log.getLog(LMPublicAPI.class);

    /**
     * Keys are "id:hash" from getLicenseKey; one result may be stored under both the original and
     * the updated license key.
     */
    protected final Map<String, LicenseCheckResult> validateCache = new HashMap<>();

    @Override
    public void validateLicense(LMLicenseManager licenseManager, String clientId, LMProduct product, LMLicense license) throws LMValidateException {
        LicenseCheckResult result = validateCache.get(getLicenseKey(license));
        LMLicense validatedLicense = license;
        // A cached subscription result without subscription data is checked with the server again,
        // so such a license is rechecked on every call until the data arrives.
        if (result == null || (validatedLicense.isSubscription() && result.getSubscription() == null)) {
            // Validate by server
            try {
                result = LMPublicAPI.checkLicenseStatus(clientId, licenseManager, validatedLicense, product);
            } finally {
                if (result != null) {
                    if (result.getRealCheckedLicense() != null) {
                        validatedLicense = result.getRealCheckedLicense();
                        if (validatedLicense != license) {
                            log.debug("License data updated after validation for license " + validatedLicense.getLicenseId());
                            validateCache.put(getLicenseKey(license), result);
                        }
                    }
                    validateCache.put(getLicenseKey(validatedLicense), result);
                }
            }
        }

        // Applies to cached results too. An unreachable server gives a non-EAP, non-subscription
        // license VALID, so it passes here.
        if (result.getLicenseStatus() != LMLicenseStatus.VALID) {
            throw new LMValidateException(validatedLicense, result.getLicenseStatus(), result.getCheckStatus().getMessage(), result.getCheckStatus().getException());
        }
        // Prefers subscription data from the server and stores it locally, logging any failure to
        // store it; if the server sent none, falls back to what the license manager already holds.
        if (validatedLicense.isSubscription()) {
            LMSubscription subscriptionInfo = result.getSubscription();
            if (subscriptionInfo == null) {
                subscriptionInfo = licenseManager.getSubscriptionInfo(validatedLicense);
            } else {
                try {
                    licenseManager.updateSubscription(product, subscriptionInfo);
                } catch (LMException e) {
                    log.error("Can't update subscription information in the local database", e);
                }
            }
            String noInternetWarning = "Note: you need internet access to use subscription licenses.\n" +
                "Check your internet connection and/or firewall settings and restart application.";
            // Missing subscription data gives INVALID and an expired subscription gives EXPIRED;
            // both set a remote status on the license before throwing.
            if (subscriptionInfo == null) {
                LMStatusDetails remoteStatus = new LMStatusDetails(
                    "Invalid subscription",
                    "Can't find subscription information for license '" + validatedLicense.getLicenseId() + "'.\n" +
                        noInternetWarning,
                    false);
                validatedLicense.setRemoteStatus(remoteStatus);
                throw new LMValidateException(validatedLicense, LMLicenseStatus.INVALID, remoteStatus.getMessage());
            } else if (subscriptionInfo.isExpired()) {
                LMStatusDetails remoteStatus = new LMStatusDetails(
                    "Expired",
                    "License '" + validatedLicense.getLicenseId() + "' subscription has been expired (" + LMUtils.HR_DATE_FORMAT.format(subscriptionInfo.getExpirationDate()) + ").\n" +
                        noInternetWarning,
                    false);
                validatedLicense.setRemoteStatus(remoteStatus);
                throw new LMValidateException(validatedLicense, LMLicenseStatus.EXPIRED, remoteStatus.getMessage());
            }
        }
    }

    @Override
    public void clearLicenseCache(String licenseId) {
        // Matches on the id plus colon, so every data-hash variant of that license is removed:
        // "A1" clears "A1:h1" and "A1:h2" but not "A10:h1".
        validateCache.keySet().removeIf(key -> key.startsWith(licenseId + ":"));
    }

    @Override
    public void clearLicenseCache() {
        validateCache.clear();
    }

    @Override
    public String getLicenseValidationStatusMessage(LMLicense license) {
        LicenseCheckResult checkResult = validateCache.get(getLicenseKey(license));
        // Returns null when the license was never checked or was VALID; otherwise returns the
        // stored check message.
        return (checkResult == null || checkResult.getLicenseStatus() == LMLicenseStatus.VALID) ? null : checkResult.getCheckStatus().getMessage();
    }

    @Override
    public LicenseCheckResult getLicenseValidationStatus(LMLicense license) {
        return validateCache.get(getLicenseKey(license));
    }

    @Override
    public LMReleaseInfo getValidationReleaseInfo(LMLicense license) {
        // Reads from the cached entry, so it relies on validateLicense having already cached a
        // result for this id and data hash.
        return validateCache.get(getLicenseKey(license)).getReleaseInfo();
    }

    private static String getLicenseKey(LMLicense license) {
        // A license with id "A1" and data hash "h1" gives the key "A1:h1"; a changed data hash
        // gives a new key.
        return license.getLicenseId() + ":" + license.getDataHash();
    }

}
