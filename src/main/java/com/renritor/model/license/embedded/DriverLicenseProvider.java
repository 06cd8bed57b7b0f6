/*
 * Connects JDBC driver licensing to the application license service: creating it registers it as
 * the shared provider, and each driver lookup returns the active product license.
 */
package com.renritor.model.license.embedded;

import com.renritor.jdbc.JdbcDriverLicenseProvider;
import com.renritor.jdbc.JdbcDriverLicensed;
import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.app.LMAppUtils;

public class DriverLicenseProvider extends JdbcDriverLicenseProvider {

    public DriverLicenseProvider() {
        instance.set(this);
    }

    public LMLicense locateDriverLicense(JdbcDriverLicensed driver) throws LMException {
        // Passes false, so no forced refresh, and returns the same license whatever driver is
        // given.
        return LMAppUtils.getLicenseService().getActiveProductLicense(false);
    }

}
