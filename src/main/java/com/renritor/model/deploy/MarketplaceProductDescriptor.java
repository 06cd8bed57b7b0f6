/*
 * Parses one product child of a deployment element into a fixed description of a marketplace
 * product. Construction succeeds only for a DBPApplicationLicensed application whose licence
 * service is LicenseServiceEmbedded. That service supplies the key, for the active product, used
 * to turn the Base64 identifier text into an LMMarketplaceProduct. Missing required attributes
 * fail with NullPointerException and bad identifiers with DBCException; other attributes are
 * stored as given. The getters return these fields, and getProductIdentifier delegates to the
 * decoded product.
 */
package com.renritor.model.deploy;

import com.renritor.lm.api.LMMarketplaceProduct;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;

import java.net.URI;
import java.util.Base64;
import java.util.Objects;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.AbstractDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

public class MarketplaceProductDescriptor extends AbstractDescriptor {
    @NotNull
    private final String id;
    @NotNull
    private final String displayName;
    @Nullable
    private final String description;
    @Nullable
    private final DBPImage icon;

    @NotNull
    private final MarketplaceProductType productType;
    @NotNull
    private final MarketplaceProductDeployment productDeploymentType;
    @Nullable
    private final String deploymentHostOS;
    @Nullable
    private final String deploymentHostArch;
    @Nullable
    private final String additionalData;
    @Nullable
    private final URI downloadUrl;
    // Windows only. Application ID in windows store.
    @Nullable
    private final String localDataPath;

    private final ApplicationDeploymentDescriptor applicationDescriptor;
    /**
     * Assigned inside the identifier loop, so each identifier child overwrites it and the last one
     * is kept. It is never null once construction finishes, because the constructor throws
     * otherwise.
     */
    private LMMarketplaceProduct marketplaceProduct;

    protected MarketplaceProductDescriptor(ApplicationDeploymentDescriptor applicationDescriptor, IConfigurationElement config) throws DBCException {
        super(config);
        this.applicationDescriptor = applicationDescriptor;

        DBPApplication application = DBWorkbench.getPlatform().getApplication();
        if (application instanceof DBPApplicationLicensed applicationLicensed) {
            if (applicationLicensed.getLicenseService() instanceof LicenseServiceEmbedded lmEmbedded) {
                // A missing id throws NullPointerException with this message, not DBCException.
                this.id = Objects.requireNonNull(config.getAttribute("id"), "Application product ID is missing");

                // The third argument is the fallback that CommonUtils.valueOf receives. A missing
                // attribute throws NullPointerException before that fallback is ever used.
                this.productType = CommonUtils.valueOf(
                    MarketplaceProductType.class,
                    Objects.requireNonNull(config.getAttribute("type"), "Product source is missing"),
                    MarketplaceProductType.cloud);

                this.productDeploymentType = CommonUtils.valueOf(
                    MarketplaceProductDeployment.class,
                    Objects.requireNonNull(config.getAttribute("deploymentType"), "Product deployment type is missing"),
                    MarketplaceProductDeployment.instance);

                // Identifier children are decoded in turn. If a later one fails, the whole
                // constructor fails even when an earlier one succeeded, and when several succeed
                // the last one wins.
                for (IConfigurationElement ic : config.getChildren("identifier")) {
                    try {
                        String idEncoded = ic.getValue();
                        if (idEncoded == null || idEncoded.isBlank()) {
                            throw new IllegalStateException("No product identifier present in deployment configuration");
                        }
                        // Removing all whitespace lets a value written over several indented lines
                        // in the configuration decode as one continuous string. The basic Base64
                        // decoder would reject those spaces and line breaks.
                        idEncoded = idEncoded.replaceAll("\\s+", "");
                        byte[] idBinary = Base64.getDecoder().decode(idEncoded);
                        this.marketplaceProduct = new LMMarketplaceProduct(
                            idBinary,
                            lmEmbedded.getKeyProvider().getDecryptionKey(LMAppUtils.getActiveProduct()));
                    } catch (Exception e) {
                        // The blank-value IllegalStateException and any decoding or decryption
                        // error all end here, wrapped as DBCException with the cause kept.
                        throw new DBCException("Error decoding marketplace product identifier", e);
                    }
                }
                // Catches the case of no identifier children at all, when the loop never runs.
                if (marketplaceProduct == null) {
                    throw new DBCException("Invalid marketplace deployment configuration. Missing valid product identifier");
                }

                // These attributes are optional at this point and are stored as null when absent.
                this.displayName = config.getAttribute("displayName");
                this.description = config.getAttribute("description");
                this.icon = iconToImage(config.getAttribute("icon"));

                this.deploymentHostOS = config.getAttribute("hostOs");
                this.deploymentHostArch = config.getAttribute("hostArch");
                this.additionalData = config.getAttribute("additionalData");

                String downloadUrl = config.getAttribute("downloadUrl");
                // An empty or missing downloadUrl becomes null, while a malformed one makes
                // URI.create throw IllegalArgumentException.
                this.downloadUrl = CommonUtils.isEmpty(downloadUrl) ? null : URI.create(downloadUrl);

                this.localDataPath = config.getAttribute("productStoreName");
                // productStoreName may be absent except in a Windows Store build, where its
                // absence aborts construction with IllegalStateException.
                if (CommonUtils.isEmpty(localDataPath) && RuntimeUtils.isWindowsStoreApplication()) {
                    throw new IllegalStateException("No localDataPath for ms store app is present");
                }

            } else {
                // The identifier can only be decrypted with a key from the embedded licence
                // service, so any other service is rejected.
                throw new DBCException("Unsupported license service");
            }
        } else {
            throw new DBCException("Invalid application type");
        }
    }

    @NotNull
    public ApplicationDeploymentDescriptor getApplication() {
        return applicationDescriptor;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getProductIdentifier() {
        // Delegates to the decoded marketplace product, which the constructor ensures is set.
        return marketplaceProduct.getProductIdentifier();
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public DBPImage getIcon() {
        return icon;
    }

    @NotNull
    public MarketplaceProductType getProductType() {
        return productType;
    }

    @NotNull
    public MarketplaceProductDeployment getProductDeploymentType() {
        return productDeploymentType;
    }

    @Nullable
    public String getDeploymentHostOS() {
        return deploymentHostOS;
    }

    @Nullable
    public String getDeploymentHostArch() {
        return deploymentHostArch;
    }

    @Nullable
    public String getLocalDataPath() {
        return localDataPath;
    }

    @Nullable
    public String getAdditionalData() {
        return additionalData;
    }

    @Nullable
    public URI getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        // Renders the descriptor as its product id.
        return id;
    }
}
