// Stand-in for the host platform: the application's OSGi bundle.
package org.jkiss.dbeaver.model.impl.app;

import java.net.URL;

import org.osgi.framework.Version;

/**
 * A bundle version plus the class loader that serves the bundle's resources.
 */
public class ApplicationBundle {

    private final Version version;
    private final ClassLoader classLoader;

    public ApplicationBundle(Version version, ClassLoader classLoader) {
        this.version = version;
        this.classLoader = classLoader;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * The resource from the class loader, or null when missing; paths are relative to the loader root.
     */
    public URL getResource(String path) {
        return classLoader.getResource(path);
    }
}
