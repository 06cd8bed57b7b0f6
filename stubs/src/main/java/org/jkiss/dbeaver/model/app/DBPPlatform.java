// Stand-in for the host platform: the platform with its application and workspace.
package org.jkiss.dbeaver.model.app;

public interface DBPPlatform {

    DBPApplication getApplication();

    DBPWorkspace getWorkspace();
}
