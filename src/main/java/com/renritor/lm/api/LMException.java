/*
 * Checked exception for license manager failures, with a message and an optional underlying cause.
 */
package com.renritor.lm.api;

/**
 * License manager error.
 */
public class LMException extends Exception {

    public LMException(String message) {
        super(message);
    }

    public LMException(String message, Throwable cause) {
        super(message, cause);
    }
}
