// Stand-in for the host platform: description of the running application.
package org.jkiss.dbeaver.model.impl.app;

public class ApplicationDescriptor {

    private final String name;
    private final String description;
    private final String licenseProductId;
    private final String productFamily;
    private final boolean serverApplication;
    private final String[] umbrellaProductIds;
    private final ApplicationBundle contributorBundle;

    public ApplicationDescriptor(
        String name,
        String description,
        String licenseProductId,
        String productFamily,
        boolean serverApplication,
        String[] umbrellaProductIds,
        ApplicationBundle contributorBundle
    ) {
        this.name = name;
        this.description = description;
        this.licenseProductId = licenseProductId;
        this.productFamily = productFamily;
        this.serverApplication = serverApplication;
        this.umbrellaProductIds = umbrellaProductIds;
        this.contributorBundle = contributorBundle;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLicenseProductId() {
        return licenseProductId;
    }

    public String getProductFamily() {
        return productFamily;
    }

    public boolean isServerApplication() {
        return serverApplication;
    }

    public String[] getUmbrellaProductIds() {
        return umbrellaProductIds;
    }

    public ApplicationBundle getContributorBundle() {
        return contributorBundle;
    }
}
