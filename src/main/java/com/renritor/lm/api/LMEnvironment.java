/*
 * Holds the product purchase and archive links as two mutable fields, each set through its own
 * setter.
 */
package com.renritor.lm.api;

/**
 * Product links shared by license managers.
 */
public class LMEnvironment {

    private String productPurchaseURL;
    private String archiveURL;

    public void setProductPurchaseURL(String productPurchaseURL) {
        this.productPurchaseURL = productPurchaseURL;
    }

    public void setArchiveURL(String archiveURL) {
        this.archiveURL = archiveURL;
    }
}
