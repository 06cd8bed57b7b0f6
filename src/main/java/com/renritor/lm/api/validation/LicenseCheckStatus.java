/*
 * An Eclipse Status whose severity comes from a CheckStatus value and whose plugin id is always
 * the same constant.
 */
package com.renritor.lm.api.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Outcome of talking to the license service.
 */
public class LicenseCheckStatus extends Status {

    public static final String PLUGIN_ID = "com.renritor.lm.api";

    public enum CheckStatus {
        OK(IStatus.OK),
        ERROR(IStatus.ERROR),
        /**
         * An unreachable service maps to WARNING, so an IStatus check for ERROR severity does not
         * match it.
         */
        LM_SERVICE_UNAVAILABLE(IStatus.WARNING);

        private final int severity;

        CheckStatus(int severity) {
            this.severity = severity;
        }
    }

    public LicenseCheckStatus(String message, CheckStatus checkStatus) {
        this(message, checkStatus, null);
    }

    public LicenseCheckStatus(String message, CheckStatus checkStatus, Throwable exception) {
        super(checkStatus.severity, PLUGIN_ID, message, exception);
    }
}
