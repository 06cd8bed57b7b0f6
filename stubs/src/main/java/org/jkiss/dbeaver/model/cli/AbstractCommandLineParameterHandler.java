// Stand-in for the host platform: base for command line parameter handlers.
package org.jkiss.dbeaver.model.cli;

public abstract class AbstractCommandLineParameterHandler extends CLIAbstractSubcommand {
}
