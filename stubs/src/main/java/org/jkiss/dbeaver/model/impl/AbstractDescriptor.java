// Stand-in for the host platform: base for descriptors read from extension elements.
package org.jkiss.dbeaver.model.impl;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.utils.CommonUtils;

public abstract class AbstractDescriptor {

    protected AbstractDescriptor(IConfigurationElement config) {
    }

    /**
     * An image located at the icon path, or null for a null or empty path.
     */
    protected DBPImage iconToImage(String icon) {
        if (CommonUtils.isEmpty(icon)) {
            return null;
        }
        return () -> icon;
    }

    /**
     * An implementation class named by an attribute of an extension element.
     */
    public static class ObjectType {

        private final String implName;

        public ObjectType(AbstractDescriptor descriptor, IConfigurationElement config, String attributeName) {
            this.implName = config.getAttribute(attributeName);
        }

        /**
         * Loads the class with the thread context class loader, falling back to this class's own
         * loader when there is no context loader or the class is not found there.
         */
        public <T> Class<? extends T> getImplClass(Class<T> type) throws DBException {
            if (CommonUtils.isEmpty(implName)) {
                throw new DBException("No implementation class name for " + type.getName());
            }
            Class<?> implClass;
            try {
                implClass = loadClass();
            } catch (ClassNotFoundException | LinkageError e) {
                throw new DBException("Implementation class '" + implName + "' can't be loaded", e);
            }
            if (!type.isAssignableFrom(implClass)) {
                throw new DBException("Class '" + implName + "' is not a subtype of " + type.getName());
            }
            return implClass.asSubclass(type);
        }

        private Class<?> loadClass() throws ClassNotFoundException {
            ClassLoader ownLoader = ObjectType.class.getClassLoader();
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader != null && contextLoader != ownLoader) {
                try {
                    return Class.forName(implName, false, contextLoader);
                } catch (ClassNotFoundException e) {
                    // Fall back to the own loader below.
                }
            }
            return Class.forName(implName, false, ownLoader);
        }
    }
}
