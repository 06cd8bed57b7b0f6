/*
 * Validation failure carrying the failed license and its LMLicenseStatus, besides the message and
 * optional cause.
 */
package com.renritor.lm.api;

/**
 * A license failed validation; the status tells how.
 */
public class LMValidateException extends LMException {

    private final LMLicense license;
    private final LMLicenseStatus status;

    public LMValidateException(LMLicense license, LMLicenseStatus status, String message) {
        // Leaves the cause null.
        this(license, status, message, null);
    }

    public LMValidateException(LMLicense license, LMLicenseStatus status, String message, Throwable cause) {
        super(message, cause);
        this.license = license;
        this.status = status;
    }

    public LMLicense getLicense() {
        return license;
    }

    public LMLicenseStatus getStatus() {
        return status;
    }
}
