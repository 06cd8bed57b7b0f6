/*
 * Builds a marketplace license on the fly from the current integrated deployment, so an
 * auto-licensed marketplace installation has a license without a stored key. It reads the
 * deployment descriptor from the registry singleton, then asks that descriptor's instance for its
 * marketplace product and auto-license flag. The license fields come from the deployment type and
 * the deployment, region and account identifiers. A missing descriptor, an instance that is not
 * auto-licensed, a missing marketplace product or a lookup error all end in null.
 */
package com.renritor.model.license.embedded;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.model.deploy.ApplicationDeploymentDescriptor;
import com.renritor.model.deploy.ApplicationDeploymentRegistry;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.deploy.MarketplaceProductDescriptor;

import java.time.Instant;
import java.util.Date;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;

/**
 * DBeaver deployment license manager
 */
public class DeploymentLicenseManager {

    public static final Log log = Log.getLog(DeploymentLicenseManager.class);

    static LMLicense createAutoLicense(LMProduct product) throws DBCException {
        ApplicationDeploymentDescriptor dd = ApplicationDeploymentRegistry.getInstance().getDeploymentDescriptor();
        if (dd != null) {
            try {
                DBPIntegratedDeployment instance = dd.getInstance();
                MarketplaceProductDescriptor mpProduct = instance.getMarketplaceProduct();
                if (instance.isAutoLicensed()) {
                    if (mpProduct != null) {
                        log.debug("Marketplace license detected: " + mpProduct.getId() + " (" + mpProduct.getProductIdentifier() + ")");
                        // Marketplace product license
                        return new LMLicense(
                            instance.getDeploymentType().toUpperCase() + "-" + instance.getDeploymentIdentifier(),
                            LMLicenseType.MARKETPLACE,
                            Date.from(Instant.now()),
                            Date.from(Instant.now()),
                            null,
                            0x1300,
                            product.getId(),
                            product.getVersion(),
                            instance.getDeploymentIdentifier() + "@" + instance.getRegionIdentifier(),
                            instance.getAccountIdentifier(),
                            mpProduct.getProductIdentifier(),
                            instance.getDeploymentIdentifier() + "@" + instance.getAccountIdentifier() + "." + instance.getDeploymentType()
                        );
                    }
                }
            } catch (DBException e) {
                // A DBException from the instance or its getters is logged and not rethrown, so
                // callers see null and can continue without an auto license.
                log.error("Error getting information from product deployment", e);
            }
        }
        return null;
    }

}
