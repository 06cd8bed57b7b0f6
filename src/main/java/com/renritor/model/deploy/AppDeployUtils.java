/*
 * Static helpers that start the single registered deployment and read deployment or licence text
 * for display. initializeApplicationDeployment takes the descriptor from
 * ApplicationDeploymentRegistry and creates its instance. It calls initializeProductIntegration
 * before validateProductIntegration and rewraps any failure as a DBException so startup can stop.
 * The other helpers reach the deployment through the running application, and only when that
 * application is a DBPApplicationLicensed.
 */
package com.renritor.model.deploy;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.app.DBPApplicationLicensed;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AppDeployUtils {

    public static final Log log = Log.getLog(AppDeployUtils.class);

    /**
     * Initializes application deployment descriptor.
     * Nullable - there are some products without deployment
     */
    public static DBPIntegratedDeployment initializeApplicationDeployment() throws DBException {
        ApplicationDeploymentDescriptor deploymentDescriptor = ApplicationDeploymentRegistry.getInstance().getDeploymentDescriptor();
        if (deploymentDescriptor != null) {
            try {
                initializeDeployment(deploymentDescriptor);
                // getInstance caches the deployment, so this returns the same object that
                // initializeDeployment just set up.
                return deploymentDescriptor.getInstance();
            } catch (Exception e) {
                log.error("Deployment initializing error", e);
                // Only the cause's message is carried into the new exception; the full stack trace
                // goes to the log on the line before.
                throw new DBException("Application launch failed:\n" + e.getMessage());
            }
        }
        // A registry with no deployment element is a normal case, reported as null rather than as
        // an error.
        return null;
    }

    private static void initializeDeployment(ApplicationDeploymentDescriptor deploymentDescriptor) throws DBException {
        DBPIntegratedDeployment deployment = deploymentDescriptor.getInstance();
        deployment.initializeProductIntegration();
        deployment.validateProductIntegration();
    }

    public static String getApplicationInfoDetails(DBPApplicationLicensed applicationLicensed) {
        try {
            // Show all details if application is deployment
            DBPIntegratedDeployment deployment = applicationLicensed.getIntegratedDeployment();
            if (deployment != null) {
                return deployment.getAppInfoDetails();
            }
            // Without a deployment, the text comes from the active product licence. Any exception
            // from either branch is logged and yields null instead of propagating.
            LMLicense license = applicationLicensed.getLicenseService().getActiveProductLicense(false);
            if (license == null) {
                return "Not licensed! ";
            } else {
                return
                    "Licensed to " + license.getOwnerFull() +
                    "\nLicense ID: " + license.getLicenseId();
            }
        } catch (Exception e) {
            log.error("Error reading product license", e);
        }
        return null;
    }

    public static String getUserIdentityValue() {
        DBPIntegratedDeployment deployment = getMarketplaceApplicationWithUserIdentity();
        if (deployment == null) {
            return null;
        }
        return deployment.getUserIdentityValue();
    }

    @Nullable
    public static DBPIntegratedDeployment getMarketplaceApplicationWithUserIdentity() {
        // Returns null both when the application is not licensed and when it has no integrated
        // deployment. It does not check requiresUserIdentity.
        if (DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed applicationLicensed) {
            return applicationLicensed.getIntegratedDeployment();
        }
        return null;
    }
}
