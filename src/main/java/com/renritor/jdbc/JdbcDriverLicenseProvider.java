package com.renritor.jdbc;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives licensed drivers the license they run under. The application publishes its provider in
 * the shared holder, where drivers look it up.
 */
public abstract class JdbcDriverLicenseProvider {

    /**
     * Empty until the application sets it, so drivers reading it must handle null, meaning no
     * provider has been published yet.
     */
    public static final AtomicReference<JdbcDriverLicenseProvider> instance = new AtomicReference<>();

    /**
     * Null when there is no license.
     */
    public abstract LMLicense locateDriverLicense(JdbcDriverLicensed driver) throws LMException;
}
