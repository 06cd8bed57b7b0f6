/*
 * A test marketplace deployment that reports fixed identifiers and takes its product and identity
 * rule from its descriptor. Two static flags, read at each call, let a test make construction or
 * the integration check fail, so they must be set before the deployment is built or validated.
 */
package com.renritor.test;

import com.renritor.model.deploy.AbstractMarketplaceDeployment;
import com.renritor.model.deploy.ApplicationDeploymentDescriptor;
import com.renritor.model.deploy.MarketplaceProductDescriptor;

import org.jkiss.dbeaver.DBException;

/**
 * A deployment as another plug-in contributes it (test resources, deployments/marketplace). It is
 * auto-licensed by its first marketplace product, if any.
 */
public class TestDeployment extends AbstractMarketplaceDeployment {

    /**
     * Volatile, so a flag set on a test's thread is seen by the thread that builds or validates
     * the deployment.
     */
    public static volatile boolean failValidation;
    public static volatile boolean failConstruction;

    private final ApplicationDeploymentDescriptor descriptor;

    public TestDeployment(ApplicationDeploymentDescriptor descriptor) {
        super(descriptor);
        this.descriptor = descriptor;
        // The check runs after super and the field store, so the superclass constructor has
        // already run when this throws.
        if (failConstruction) {
            throw new IllegalStateException("Deployment not available");
        }
    }

    @Override
    public boolean isAutoLicensed() {
        return true;
    }

    @Override
    public MarketplaceProductDescriptor getMarketplaceProduct() {
        // No products gives null; otherwise the first, so products [a, b] give a.
        return descriptor.getMarketplaceProducts().isEmpty() ? null : descriptor.getMarketplaceProducts().get(0);
    }

    @Override
    public boolean requiresUserIdentity() {
        return descriptor.requiresUserIdentity();
    }

    @Override
    public String getDeploymentType() {
        return "test";
    }

    @Override
    public String getDeploymentIdentifier() {
        return "i-1";
    }

    @Override
    public String getRegionIdentifier() {
        return "local";
    }

    @Override
    public String getHostIdentifier() {
        return "localhost";
    }

    @Override
    public String getAccountIdentifier() {
        return "acct-1";
    }

    @Override
    public String getAppInfoDetails() {
        return "Deployment " + getDescriptorId() + " on " + getProductDisplayName();
    }

    @Override
    public String getTechSupportLinkParametersTemplate() {
        return "user={userIdentityValue}";
    }

    @Override
    public void initializeProductIntegration() {
    }

    @Override
    public void validateProductIntegration() throws DBException {
        // The flag is read at each validation, so setting it after construction still makes a
        // later check fail.
        if (failValidation) {
            throw new DBException("Marketplace check failed");
        }
    }
}
