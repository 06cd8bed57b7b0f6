package com.renritor.model.deploy;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface DBPIntegratedDeployment {
    /**
     * Key prefix for the stored user identity; the descriptor id is appended to it.
     */
    String SECRET_PREFIX = "app.deployment.user.identity/";
    String USER_IDENTITY_VALUE_NAME = "userIdentityValue";


    @NotNull
    String getDescriptorId();

    boolean isAutoLicensed();

    /**
     * False unless an implementation overrides it.
     */
    default boolean isMarketplaceVerificationRequired() {
        return false;
    }

    @Nullable
    MarketplaceProductDescriptor getMarketplaceProduct();

    @NotNull
    String getDeploymentType();

    String getDeploymentIdentifier();

    String getRegionIdentifier();

    String getHostIdentifier();
    String getAccountIdentifier();

    @NotNull
    String getProductDisplayName();

    /**
     * Return product info details.
     */
    String getAppInfoDetails() throws DBException;

    default String getTechSupportLinkParametersTemplate() {
        return null;
    }

    /**
     * Called before validateProductIntegration during application deployment setup.
     */
    void initializeProductIntegration();

    /**
     * May perform event listener starting and license checks (if needed).
     * Throws exception if app must be finished for some reason
     */
    void validateProductIntegration() throws DBException;

    /**
     * User identity - some information which is associated with current user
     * who is currently using that unit of the product.
     */
    boolean requiresUserIdentity();

    String getUserIdentityLabel();

    String getUserIdentityValue();

    void setUserIdentityValue(String value);
}
