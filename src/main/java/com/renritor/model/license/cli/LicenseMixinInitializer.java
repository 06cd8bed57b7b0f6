/*
 * Global command-line option that points licensing at a custom license file and checks that a
 * usable license is present before commands run. The path comes from the option or, failing that,
 * from the product environment. With a path set, the initializer clears cached licenses for the
 * embedded service, forces a fresh lookup of the active license, and turns a missing, pending or
 * expired license into a command error.
 */
package com.renritor.model.license.cli;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMUtils;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;

import java.util.Arrays;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.model.cli.CLIContext;
import org.jkiss.dbeaver.model.cli.CLIException;
import org.jkiss.dbeaver.model.cli.help.CLIGlobalOption;
import org.jkiss.dbeaver.model.cli.model.OneTimeCLIInitializer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import picocli.CommandLine;

public class LicenseMixinInitializer extends OneTimeCLIInitializer {
    public static final String LICENSE_PATH_OPTION = "license";

    /**
     * Accepted as either "license" or "-license" and inherited by subcommands, so it can be given
     * at any level of the command.
     */
    @CLIGlobalOption
    @CommandLine.Option(names = {"license", "-license"},
        arity = "1",
        description = "Path to license file. Can be used in portable mode",
        scope = CommandLine.ScopeType.INHERIT)
    private String licensePath;

    @Override
    protected void doInitialization(CLIContext context) throws CLIException {
        String customLicensePath = licensePath;

        // The command-line value wins, and the product environment is consulted only when it is
        // empty.
        if (CommonUtils.isEmpty(customLicensePath)) {
            IProduct product = Platform.getProduct();
            customLicensePath = LicenseServiceEmbedded.getEnvLicenseCustomPath(product);
        }

        // With no path from either source, no license validation happens here at all.
        if (CommonUtils.isEmpty(customLicensePath)) {
            return;
        }

        // Set before the service is queried, so the lookup below uses the custom location.
        LMLicenseManager.setLicenseCustomPath(customLicensePath);

        try {
            if (DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed appExt) {
                DBPLicenseService lmService = appExt.getLicenseService();
                // Only the embedded service exposes a license manager cache; other services are
                // queried without clearing anything.
                if (lmService instanceof LicenseServiceEmbedded lmEmbedded) {
                    // Refresh licenses
                    lmEmbedded.getLicenseManager().clearLicenseCache();
                }
                LMLicense validLicense = lmService.getActiveProductLicense(true);
                if (validLicense == null) {
                    // When there is no active license, the first license awaiting activation is
                    // reported with its start date to explain why.
                    LMLicense pendingLicense = Arrays.stream(lmService.getAllProductLicenses())
                        .filter(LMLicense::isPendingActivation)
                        .findFirst()
                        .orElse(null);

                    if (pendingLicense != null) {
                        throw new CLIException("Your license is not active yet. It will be activated on " +
                            LMUtils.HR_DATE_FORMAT.format(pendingLicense.getLicenseStartTime()) + ".", (short) 1);
                    } else {
                        throw new CLIException("No valid license found at specified path", (short) 1);
                    }
                } else if (validLicense.isExpired()) {
                    throw new CLIException("License is expired", (short) 1);
                }
            }
        } catch (CLIException e) {
            throw e;
        } catch (Exception e) {
            throw new CLIException("License validation failed: " + e.getMessage(), (short) 1);
        }
    }
}
