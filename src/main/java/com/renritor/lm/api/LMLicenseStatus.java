package com.renritor.lm.api;

/**
 * License state as reported by the license service.
 */
public enum LMLicenseStatus {
    /**
     * Carried by LMValidateException and LicenseCheckResult.
     */
    VALID,
    INVALID,
    EXPIRED,
    CANCELED
}
