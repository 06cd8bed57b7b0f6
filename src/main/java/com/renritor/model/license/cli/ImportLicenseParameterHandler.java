/*
 * Command-line subcommand that imports a license from option text, or from a file or standard
 * input, then tells the application its license changed. Input is resolved first, then the
 * application is checked, then the service imports.
 */
package com.renritor.model.license.cli;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;

import org.jkiss.dbeaver.model.cli.AllowWithoutValidation;
import org.jkiss.dbeaver.model.cli.CLIAbstractSubcommand;
import org.jkiss.dbeaver.model.cli.CLIException;
import org.jkiss.dbeaver.model.cli.CLIUtils;
import org.jkiss.dbeaver.model.cli.model.option.InputFileOption;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import picocli.CommandLine;

@AllowWithoutValidation
@CommandLine.Command(name = ImportLicenseParameterHandler.COMMAND_NAME, description = "Imports product license")
public class ImportLicenseParameterHandler extends CLIAbstractSubcommand {
    public static final String COMMAND_NAME = "import-license";

    @CommandLine.Option(names = {"-license-text"},
        description = "License text")
    private String licenseText;

    @CommandLine.Mixin
    private InputFileOption inputFileOption;

    @Override
    public void run() throws CLIException {
        // Text given with -license-text takes precedence, and the file or standard-input source is
        // read only when that option is empty.
        String licenseTextFinal = licenseText;
        if (CommonUtils.isEmpty(licenseTextFinal)) {
            licenseTextFinal = CLIUtils.readValueFromFileOrSystemIn(inputFileOption);
        }
        // Checked after both sources, so the command fails with code 2 only when neither supplied
        // any text.
        if (CommonUtils.isEmpty(licenseTextFinal)) {
            throw new CLIException("License text is empty", (short) 2);
        }

        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed appExt)) {
            throw new CLIException("Application is not licensed", (short) 1);
        }

        DBPLicenseService licenseService = appExt.getLicenseService();
        try {
            LMLicense license = licenseService.importProductLicense(licenseTextFinal);
            // Called only after a successful import, so the application can react to the new
            // license; the interface's default implementation does nothing.
            appExt.invalidateLicense();
            context().addResult("License imported successfully: " + license.getLicenseId());
        } catch (LMException e) {
            // Failures from both the import and the invalidation end here with exit code 1.
            throw new CLIException("Error importing license: " + e.getMessage(), e, (short) 1);
        }
    }
}
