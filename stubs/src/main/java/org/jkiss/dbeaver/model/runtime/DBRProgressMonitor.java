// Stand-in for the host platform: progress monitor.
package org.jkiss.dbeaver.model.runtime;

/**
 * All methods do nothing unless overridden.
 */
public interface DBRProgressMonitor {

    default void beginTask(String name, int totalWork) {
    }

    default void subTask(String name) {
    }

    default void worked(int work) {
    }

    default void done() {
    }
}
