/*
 * Lets an application declare whether it needs a license, supply its license service, and
 * optionally supply deployment settings and a license refresh hook.
 */
package com.renritor.model.license.app;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMProduct;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.license.DBPLicenseService;

import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * DBP licensed application.
 * It can provide license service and integrated deployment settings.
 */
public interface DBPApplicationLicensed {

    default DBPIntegratedDeployment getIntegratedDeployment() {
        return null;
    }

    boolean isLicenseRequired();

    default void invalidateLicense() throws LMException {
    }

    DBPLicenseService getLicenseService();

    /**
     * Defaults to the product that LMAppUtils builds once from the application descriptor.
     */
    default LMProduct getLicenseProduct() {
        return LMAppUtils.getActiveProduct();
    }

    /**
     * Casts without checking, so it fails on an application that does not implement this
     * interface; the CLI handlers test with instanceof instead.
     */
    static DBPApplicationLicensed getLicensedApplication() {
        return (DBPApplicationLicensed) DBWorkbench.getPlatform().getApplication();
    }

}
