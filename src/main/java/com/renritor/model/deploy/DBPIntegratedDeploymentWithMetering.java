/*
 * Lets a deployment report a price for each metering dimension; the lookup may fail with
 * DBException.
 */
package com.renritor.model.deploy;

import java.util.List;

import org.jkiss.dbeaver.DBException;

public interface DBPIntegratedDeploymentWithMetering {

    List<DBPProductDimensionPriceInfo> getDimensionPriceInfo() throws DBException;

}
