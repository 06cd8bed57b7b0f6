// Stand-in for the host platform: image reference.
package org.jkiss.dbeaver.model;

public interface DBPImage {

    String getLocation();
}
