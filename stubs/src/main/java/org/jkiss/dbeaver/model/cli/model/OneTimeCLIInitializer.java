// Stand-in for the host platform: command line setup that runs once.
package org.jkiss.dbeaver.model.cli.model;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jkiss.dbeaver.model.cli.CLIContext;
import org.jkiss.dbeaver.model.cli.CLIException;

public abstract class OneTimeCLIInitializer {

    private final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Runs doInitialization on the first call for this instance only; later calls do nothing, even
     * if the first one failed.
     */
    public final void initialize(CLIContext context) throws CLIException {
        if (initialized.compareAndSet(false, true)) {
            doInitialization(context);
        }
    }

    protected abstract void doInitialization(CLIContext context) throws CLIException;
}
