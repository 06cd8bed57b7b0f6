package com.renritor.lm.api;

/**
 * Status of a license as last reported by the license service.
 */
public class LMStatusDetails {

    private final String status;
    private final String message;
    private final boolean valid;

    /**
     * Fixed once built; a new report replaces the whole object on the license.
     */
    public LMStatusDetails(String status, String message, boolean valid) {
        this.status = status;
        this.message = message;
        this.valid = valid;
    }

    public String getMessage() {
        return message;
    }
}
