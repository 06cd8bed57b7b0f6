package com.renritor.model.deploy;

import java.util.List;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

/**
 * Encapsulates integrated deployment metadata and represent it in the form of the license info object.
 * How to use:
 * - prompt to login and select product code if it is needed
 * - force to logout if user want to switch product type
 */
public abstract class MarketplaceProductMetadata {

    private static final Log log = Log.getLog(MarketplaceProductMetadata.class);

    /**
     * Candidate products to choose from; the active one is set by subclasses during validation.
     */
    protected final List<MarketplaceProductDescriptor> products;

    // Product codes set or handed over by user.
    protected String productCodes;

    protected MarketplaceProductDescriptor activeMarketplaceProduct;

    public MarketplaceProductMetadata(List<MarketplaceProductDescriptor> products) {
        this.products = products;
    }

    /**
     * Returns product codes set by user (from license key or separate parameter).
     */
    @Nullable
    public String getProductCodes() {
        return productCodes;
    }

    /**
     * True only after validation has picked an active product.
     */
    public boolean isValidMarketplaceProduct() {
        return activeMarketplaceProduct != null;
    }

    @Nullable
    public MarketplaceProductDescriptor getActiveProduct() {
        return activeMarketplaceProduct;
    }

    /**
     * Extracts product codes from a license key or by showing selector
     */
    public abstract void validateMarketplaceProduct() throws DBException;

}
