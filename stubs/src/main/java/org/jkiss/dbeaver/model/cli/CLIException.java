// Stand-in for the host platform: command line failure with a process exit code.
package org.jkiss.dbeaver.model.cli;

public class CLIException extends Exception {

    private final short exitCode;

    public CLIException(String message, short exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public CLIException(String message, Throwable cause, short exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public short getExitCode() {
        return exitCode;
    }
}
