/*
 * Picocli command that reads one license file path from the command line and hands it to the
 * license manager as a custom license location.
 */
package com.renritor.model.license.cli;

import com.renritor.lm.api.LMLicenseManager;

import org.jkiss.dbeaver.model.cli.AbstractCommandLineParameterHandler;

import picocli.CommandLine;

@CommandLine.Command(
    name = "license",
    aliases = "-license",
    description = "Path to license file. Can be used in portable mode")
public class LicenseParameterHandler extends AbstractCommandLineParameterHandler {

    /**
     * Picocli requires exactly one positional argument here.
     */
    @CommandLine.Parameters(
            index = "0",
            description = "Path to license file",
            arity = "1")
    private String value;

    @Override
    public void run() {
        LMLicenseManager.setLicenseCustomPath(value);
    }
}
