/*
 * Command-line subcommand that deletes one license by ID through the application's license service
 * and reports the deleted ID as its result.
 */
package com.renritor.model.license.cli;

import com.renritor.lm.api.LMException;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;

import org.jkiss.dbeaver.model.cli.AllowWithoutValidation;
import org.jkiss.dbeaver.model.cli.CLIAbstractSubcommand;
import org.jkiss.dbeaver.model.cli.CLIException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import picocli.CommandLine;

@AllowWithoutValidation
@CommandLine.Command(name = DeleteLicenseParameterHandler.COMMAND_NAME, description = "Deletes product license")
public class DeleteLicenseParameterHandler extends CLIAbstractSubcommand {
    public static final String COMMAND_NAME = "delete-license";

    @CommandLine.Parameters(index = "0", description = "License ID to delete")
    private String licenseId;

    @Override
    public void run() throws CLIException {
        // An empty ID exits with code 2 before the application is checked; every other failure
        // uses code 1.
        if (CommonUtils.isEmpty(licenseId)) {
            throw new CLIException("License ID is empty", (short) 2);
        }

        // The pattern variable appExt is bound only when the application is licensed, which is
        // what allows its use below.
        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed appExt)) {
            throw new CLIException("Application is not licensed", (short) 1);
        }

        DBPLicenseService licenseService = appExt.getLicenseService();
        try {
            licenseService.deleteLicense(licenseId);
            context().addResult("License deleted successfully: " + licenseId);
        } catch (LMException e) {
            // The license manager's message is shown to the user and the original exception is
            // kept as the cause.
            throw new CLIException("Error deleting license: " + e.getMessage(), e, (short) 1);
        }
    }
}
