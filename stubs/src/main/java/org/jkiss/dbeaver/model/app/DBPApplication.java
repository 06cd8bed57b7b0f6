// Stand-in for the host platform: the running application.
package org.jkiss.dbeaver.model.app;

/**
 * Marker for the application; licensed applications add their own methods.
 */
public interface DBPApplication {
}
