/*
 * Provides localized message strings for the licensing code: the static block has Eclipse NLS fill
 * each public static String field from the LMResources bundle entry with the same key.
 */
package com.renritor.model.license.internal.core;

import org.eclipse.osgi.util.NLS;

public class LMMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.model.license.internal.core.LMResources"; //$NON-NLS-1$

    public static String api_trial_license_request_error_ping_failed;
    public static String api_trial_license_request_error_request_failed;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LMMessages.class);
    }

    private LMMessages() {
    }

}
