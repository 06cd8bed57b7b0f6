// Stand-in for the host platform: secret storage.
package org.jkiss.dbeaver.model.secret;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.DBException;

/**
 * Keeps secrets in memory for the life of the process; nothing is saved.
 */
public class DBSSecretController {

    private static final DBSSecretController GLOBAL = new DBSSecretController();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    private DBSSecretController() {
    }

    public static DBSSecretController getGlobalSecretController() {
        return GLOBAL;
    }

    /**
     * Null when no value is stored under the name.
     */
    public String getPrivateSecretValue(String name) throws DBException {
        return secrets.get(name);
    }

    /**
     * A null value removes the secret.
     */
    public void setPrivateSecretValue(String name, String value) throws DBException {
        if (value == null) {
            secrets.remove(name);
        } else {
            secrets.put(name, value);
        }
    }
}
