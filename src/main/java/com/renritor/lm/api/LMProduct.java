/*
 * Holds a product's identity and release details, set once in the constructor, with only id,
 * version and name readable.
 */
package com.renritor.lm.api;

import java.util.Date;

/**
 * A licensed product.
 */
public class LMProduct {

    private final String id;
    private final String family;
    private final String name;
    private final String description;
    private final String version;
    private final LMProductType type;
    private final Date releaseDate;
    private final String[] umbrellaProductIds;

    public LMProduct(
        String id,
        String family,
        String name,
        String description,
        String version,
        LMProductType type,
        Date releaseDate,
        String[] umbrellaProductIds
    ) {
        this.id = id;
        this.family = family;
        this.name = name;
        this.description = description;
        this.version = version;
        this.type = type;
        this.releaseDate = releaseDate;
        this.umbrellaProductIds = umbrellaProductIds;
    }

    /**
     * LMLicenseManager matches this against a license's product field and builds store keys from
     * it, so it must equal the id in issued licenses exactly.
     */
    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
