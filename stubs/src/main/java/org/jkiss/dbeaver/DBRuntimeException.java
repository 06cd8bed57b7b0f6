// Stand-in for the host platform: base unchecked exception.
package org.jkiss.dbeaver;

public class DBRuntimeException extends RuntimeException {

    public DBRuntimeException(String message) {
        super(message);
    }

    public DBRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
