// Stand-in for the host platform: a named application feature.
package org.jkiss.dbeaver.model.runtime.features;

public class DBRFeature {

    private final String id;

    public DBRFeature(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
