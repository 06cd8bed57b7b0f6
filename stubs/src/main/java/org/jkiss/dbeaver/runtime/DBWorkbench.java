// Stand-in for the host platform: access to the running platform.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

public class DBWorkbench {

    private static volatile DBPPlatform platform;

    private DBWorkbench() {
    }

    /**
     * @throws IllegalStateException when no platform has been set
     */
    public static DBPPlatform getPlatform() {
        DBPPlatform current = platform;
        if (current == null) {
            throw new IllegalStateException("Platform is not started");
        }
        return current;
    }

    public static void setPlatform(DBPPlatform newPlatform) {
        platform = newPlatform;
    }
}
