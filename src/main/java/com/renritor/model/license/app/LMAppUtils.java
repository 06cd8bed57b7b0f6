/*
 * Static helpers that reach the license service through the licensed application and hold the
 * product description built when the class loads.
 */
package com.renritor.model.license.app;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMProductType;
import com.renritor.model.license.DBPLicenseService;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.osgi.framework.Version;

public class LMAppUtils {

    private static final Log log = Log.getLog(LMAppUtils.class);

    public static LMProduct getActiveProduct() {
        return activeProduct;
    }

    /**
     * Returns false both when there is no active license and when the lookup throws; a failure is
     * logged only at debug level.
     */
    public static boolean hasLicense() {
        try {
            return getLicenseService().getActiveProductLicense(false) != null;
        } catch (LMException e) {
            log.debug("Error validating license: " + e.getMessage());
            return false;
        }
    }

    public static DBPLicenseService getLicenseService() {
        return DBPApplicationLicensed.getLicensedApplication().getLicenseService();
    }

    /**
     * Assigned in the static block below, which runs when the class loads, so getActiveProduct
     * never sees it unset despite its later declaration.
     */
    private static final LMProduct activeProduct;

    static {
        ApplicationDescriptor application = ApplicationRegistry.getInstance().getApplication();
        Version simpleProductVersion = application.getContributorBundle().getVersion();
        // Keeps only major and minor, so a bundle version of 23.1.4 gives "23.1".
        String verStr = simpleProductVersion.getMajor() + "." + simpleProductVersion.getMinor();

        // The product type is SERVER for a server application and DESKTOP otherwise.
        activeProduct = new LMProduct(
            application.getLicenseProductId(),
            application.getProductFamily(),
            application.getName(),
            application.getDescription(),
            verStr,
            application.isServerApplication() ? LMProductType.SERVER : LMProductType.DESKTOP,
            GeneralUtils.getProductReleaseDate(),
            application.getUmbrellaProductIds());
    }
}
