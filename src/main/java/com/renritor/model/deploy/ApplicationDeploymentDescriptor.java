/*
 * Describes the deployment declared in a plugin extension element. The constructor reads the
 * element's attributes once and builds a MarketplaceProductDescriptor for each child product
 * element; one failing product child makes the whole constructor throw. The implementation class
 * named by the class attribute is created lazily and cached, so later getInstance calls return the
 * same object. That lazy creation has no synchronisation.
 */
package com.renritor.model.deploy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.AbstractDescriptor;
import org.jkiss.utils.CommonUtils;

public class ApplicationDeploymentDescriptor extends AbstractDescriptor {

    private static final Log log = Log.getLog(ApplicationDeploymentDescriptor.class);

    private final String id;
    private final String label;
    private final ObjectType implType;
    private final boolean requiresUserIdentity;
    private final String userIdentityLabel;
    private final String userIdentityDescription;

    /**
     * Null until the first successful getInstance. A failed creation leaves it null, so the next
     * call retries.
     */
    private DBPIntegratedDeployment instance;

    private final List<MarketplaceProductDescriptor> marketplaceProducts = new ArrayList<>();

    public ApplicationDeploymentDescriptor(IConfigurationElement config) throws DBCException {
        super(config);
        this.id = config.getAttribute("id");
        this.label = config.getAttribute("label");
        this.implType = new ObjectType(this, config, "class");
        this.requiresUserIdentity = CommonUtils.toBoolean(config.getAttribute("requiresUserIdentity"));
        this.userIdentityLabel = config.getAttribute("identityLabel");
        this.userIdentityDescription = config.getAttribute("identityDescription");

        // Products keep their declaration order. A deployment with no product children gets an
        // empty list, not null.
        IConfigurationElement[] productConfigs = config.getChildren("product");
        for (IConfigurationElement pdc : productConfigs) {
            marketplaceProducts.add(new MarketplaceProductDescriptor(this, pdc));
        }
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean requiresUserIdentity() {
        return requiresUserIdentity;
    }

    public String getUserIdentityLabel() {
        return userIdentityLabel;
    }

    public String getUserIdentityDescription() {
        return userIdentityDescription;
    }

    public List<MarketplaceProductDescriptor> getMarketplaceProducts() {
        // Returns the descriptor's own list, not a copy.
        return marketplaceProducts;
    }

    public DBPIntegratedDeployment getInstance() throws DBException {
        if (instance == null) {
            try {
                // Any failure from here on, whether in constructor lookup or inside the
                // constructor, is wrapped in one DBException that keeps the original cause.
                Class<? extends DBPIntegratedDeployment> implClass = implType.getImplClass(DBPIntegratedDeployment.class);
                try {
                    // Prefers a constructor taking this descriptor and falls back to a no-argument
                    // one only when there is none; an exception thrown inside it propagates.
                    Constructor<? extends DBPIntegratedDeployment> constructor = implClass.getConstructor(ApplicationDeploymentDescriptor.class);
                    instance = constructor.newInstance(this);
                } catch (NoSuchMethodException e) {
                    // Reached only when the descriptor-taking constructor is missing. If there is
                    // no public no-argument constructor either, the resulting
                    // NoSuchMethodException goes to the outer catch.
                    Constructor<? extends DBPIntegratedDeployment> constructor = implClass.getConstructor();
                    instance = constructor.newInstance();
                }
            } catch (Exception e) {
                throw new DBException("Error creating application deployment", e);
            }
        }
        return instance;
    }
}
