// Stand-in for the host platform: results collected while running a command.
package org.jkiss.dbeaver.model.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CLIContext {

    private final List<String> results = new ArrayList<>();

    public void addResult(String result) {
        results.add(result);
    }

    /**
     * The results in the order they were added, as a read-only view.
     */
    public List<String> getResults() {
        return Collections.unmodifiableList(results);
    }
}
