package com.renritor.model.deploy;

/**
 * Names are matched against the "type" attribute, with cloud as the fallback.
 */
public enum MarketplaceProductType {
    // Deployed and managed in some cloud
    cloud,
    // Marketplaces product run as a local application
    appstore
}
