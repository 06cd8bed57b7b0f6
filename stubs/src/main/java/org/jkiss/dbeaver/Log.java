// Stand-in for the host platform: logger.
package org.jkiss.dbeaver;

/**
 * Writes "LEVEL ClassSimpleName - message" lines to System.err. Debug lines, and stack traces of
 * given throwables, are written only when the system property log.debug is "true".
 */
public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void debug(Object message) {
        debug(message, null);
    }

    public void debug(Object message, Throwable error) {
        if (isDebugEnabled()) {
            write("DEBUG", message, error);
        }
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(Object message, Throwable error) {
        write("ERROR", message, error);
    }

    private static boolean isDebugEnabled() {
        return "true".equals(System.getProperty("log.debug"));
    }

    private void write(String level, Object message, Throwable error) {
        // String.valueOf gives a throwable's toString, which is what a throwable message shows.
        System.err.println(level + " " + name + " - " + message);
        if (error != null && isDebugEnabled()) {
            error.printStackTrace(System.err);
        }
    }
}
