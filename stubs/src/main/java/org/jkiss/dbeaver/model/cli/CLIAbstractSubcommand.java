// Stand-in for the host platform: base for command line subcommands.
package org.jkiss.dbeaver.model.cli;

public abstract class CLIAbstractSubcommand {

    private CLIContext context;

    public abstract void run() throws CLIException;

    /**
     * The context set by the launcher before run, or null if none was set.
     */
    public CLIContext context() {
        return context;
    }

    public void setContext(CLIContext context) {
        this.context = context;
    }
}
