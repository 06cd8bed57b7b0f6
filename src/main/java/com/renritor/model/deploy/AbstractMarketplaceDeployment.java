/*
 * Provides the shared part of a marketplace-backed integrated deployment. It wraps the deployment
 * descriptor it was built from and leaves product lookup, licensing and the integration hooks to
 * subclasses. The user identity value is cached in memory and stored in the global secret
 * controller under SECRET_PREFIX followed by the descriptor id, so each deployment id has its own
 * secret key.
 */
package com.renritor.model.deploy;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

public abstract class AbstractMarketplaceDeployment implements DBPIntegratedDeployment {
    private final Log log = Log.getLog(AbstractMarketplaceDeployment.class);

    private final ApplicationDeploymentDescriptor descriptor;

    private String userIdentityValue;

    public AbstractMarketplaceDeployment(ApplicationDeploymentDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getDescriptorId() {
        return descriptor.getId();
    }

    @Override
    public String getProductDisplayName() {
        MarketplaceProductDescriptor marketplaceProduct = getMarketplaceProduct();
        if (marketplaceProduct == null) {
            return "N/A";
        }
        return marketplaceProduct.getDisplayName();
    }

    @Override
    public boolean requiresUserIdentity() {
        MarketplaceProductDescriptor marketplaceProduct = getMarketplaceProduct();
        // Identity is required only when a marketplace product resolves and the descriptor's
        // requiresUserIdentity attribute is true. With no product this returns false whatever the
        // descriptor says.
        return marketplaceProduct != null && descriptor.requiresUserIdentity();
    }

    @Override
    public String getUserIdentityLabel() {
        return descriptor.getUserIdentityLabel();
    }

    @Override
    public String getUserIdentityValue() {
        // A null cache triggers a load. If the secret is absent or loading fails, the field stays
        // null and the next call tries again.
        if (userIdentityValue == null) {
            try {
                userIdentityValue = DBSSecretController.getGlobalSecretController()
                    .getPrivateSecretValue(SECRET_PREFIX + descriptor.getId());
            } catch (DBException e) {
                log.error(e);
            }
        }
        return userIdentityValue;
    }

    @Override
    public void setUserIdentityValue(String value) {
        // The cache is set before saving, so a failed save still leaves the new value visible for
        // this session, with only a log entry.
        userIdentityValue = value;
        try {
            DBSSecretController.getGlobalSecretController()
                .setPrivateSecretValue(SECRET_PREFIX + descriptor.getId(), userIdentityValue);
        } catch (DBException e) {
            log.error(e);
        }
    }
}
