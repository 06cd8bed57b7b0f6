// Stand-in for the host platform: runtime environment helpers.
package org.jkiss.dbeaver.utils;

import java.nio.file.Path;

import org.jkiss.utils.CommonUtils;

public class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * The absolute workspace folder: the system property host.workspace, or
     * {@code <user.home>/.security-host} when it is unset or empty.
     */
    public static Path getWorkspaceFolder() {
        String folder = System.getProperty("host.workspace");
        if (CommonUtils.isEmpty(folder)) {
            return Path.of(System.getProperty("user.home"), ".security-host").toAbsolutePath();
        }
        return Path.of(folder).toAbsolutePath();
    }

    /**
     * The named folder inside the workspace folder, as an absolute path.
     */
    public static String getWorkingDirectory(String name) {
        return getWorkspaceFolder().resolve(name).toString();
    }

    /**
     * Always false here; DBeaver's version checks the actual install.
     */
    public static boolean isWindowsStoreApplication() {
        return false;
    }
}
