/*
 * Holds one dimension's price, as a double, together with its currency code.
 */
package com.renritor.model.deploy;

import org.jkiss.code.NotNull;

public record DBPProductDimensionPriceInfo(
    @NotNull String dimensionId,
    double price,
    @NotNull String currencyCode
)
{
}
