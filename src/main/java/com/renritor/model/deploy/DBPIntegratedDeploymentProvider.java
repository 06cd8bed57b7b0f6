package com.renritor.model.deploy;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

/**
 * The interface is implemented by instances which have an access to a cloud environment.
 * In case of running on a local machine without a cloud integration it may return null.
 */

public interface DBPIntegratedDeploymentProvider {

    /**
     * Null means the application runs without a cloud integration.
     */
    @Nullable
    DBPIntegratedDeployment getIntegratedDeployment() throws DBException;
}
