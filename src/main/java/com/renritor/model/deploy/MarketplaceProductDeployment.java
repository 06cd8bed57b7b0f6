package com.renritor.model.deploy;

/**
 * Names are matched against the "deploymentType" attribute, with instance as the fallback.
 */
public enum MarketplaceProductDeployment {
    // Running a single instance
    instance,
    // Running as a container
    container,
    // Running as a native application
    application
}
