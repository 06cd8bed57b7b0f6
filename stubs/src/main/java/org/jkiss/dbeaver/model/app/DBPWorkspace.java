// Stand-in for the host platform: the workspace.
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public interface DBPWorkspace {

    Path getMetadataFolder();

    String getWorkspaceId();
}
