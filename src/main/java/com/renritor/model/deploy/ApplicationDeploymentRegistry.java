/*
 * Lazily builds one process-wide registry that scans its extension point once and keeps the first
 * deployment element found. getInstance is synchronized, so concurrent first calls create only one
 * registry. Callers either take the descriptor, which may be null, or call getDeploymentInstance.
 * That method turns a missing descriptor or a creation failure into an unchecked
 * DBRuntimeException.
 */
package com.renritor.model.deploy;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.DBRuntimeException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;

public class ApplicationDeploymentRegistry {

    public static final String EXTENSION_ID = "com.renritor.deployment";

    private static final Log log = Log.getLog(ApplicationDeploymentRegistry.class);

    private static ApplicationDeploymentRegistry instance = null;

    private ApplicationDeploymentDescriptor deploymentDescriptor;

    public synchronized static ApplicationDeploymentRegistry getInstance() throws DBCException {
        if (instance == null) {
            // If the constructor throws, instance stays null and the next call rescans the
            // extension registry.
            instance = new ApplicationDeploymentRegistry(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private ApplicationDeploymentRegistry(@NotNull IExtensionRegistry registry) throws DBCException {
        IConfigurationElement[] extElements = registry.getConfigurationElementsFor(EXTENSION_ID);
        for (IConfigurationElement ext : extElements) {
            // Elements with other names are ignored. Every deployment element after the first is
            // logged as an error and skipped, so extension order decides which one is used.
            if ("deployment".equals(ext.getName())) {
                if (deploymentDescriptor != null) {
                    log.error("Multiple deployment configurations found. Omit all but the first (" + deploymentDescriptor.getId() + ")");
                } else {
                    deploymentDescriptor = new ApplicationDeploymentDescriptor(ext);
                }
            }
        }
    }

    public ApplicationDeploymentDescriptor getDeploymentDescriptor() {
        return deploymentDescriptor;
    }

    public DBPIntegratedDeployment getDeploymentInstance() {
        if (deploymentDescriptor == null) {
            throw new DBRuntimeException("No product deployment found in registry");
        }

        try {
            return deploymentDescriptor.getInstance();
        } catch (DBException e) {
            throw new DBRuntimeException("Product deployment instance create failed", e);
        }
    }
}
