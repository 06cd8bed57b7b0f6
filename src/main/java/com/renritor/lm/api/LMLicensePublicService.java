package com.renritor.lm.api;

import com.renritor.model.license.validate.LicenseRequest;

/**
 * The public license service.
 */
public interface LMLicensePublicService {

    String ping() throws LMException;

    String checkCustomerEmail(LMProduct product, String email) throws LMException;

    /**
     * Returns nothing; a failure shows only as an LMException.
     */
    void requestTrialLicense(LMProduct product, LicenseRequest licenseRequest) throws LMException;

    /**
     * Status text of the license, or null when the service can't be reached.
     */
    String checkLicenseStatus(LMLicense license, LMProduct product) throws LMException;

    String getServerTime() throws LMException;

    String getLicenseUpdate(LMLicense license, LMProduct product) throws LMException;

    String joinEarlyAccessProgram(LMLicense license, LMProduct product) throws LMException;

    /**
     * The request carries the group license text set by the caller.
     */
    String updateUserList(LMLicense license, LMUpdateGroupUsersRequest licenseChanges) throws LMException;
}
