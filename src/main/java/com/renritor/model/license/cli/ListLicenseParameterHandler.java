/*
 * Command-line subcommand that lists every product license as a text table, or reports that there
 * are none. Each license becomes an ordered row of ID, type, owner and end date, and the formatted
 * table is added as a single result.
 */
package com.renritor.model.license.cli;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.cli.AllowWithoutValidation;
import org.jkiss.dbeaver.model.cli.CLIAbstractSubcommand;
import org.jkiss.dbeaver.model.cli.CLIException;
import org.jkiss.dbeaver.model.cli.CLIUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import picocli.CommandLine;

@AllowWithoutValidation
@CommandLine.Command(name = ListLicenseParameterHandler.COMMAND_NAME, description = "List all product licenses")
public class ListLicenseParameterHandler extends CLIAbstractSubcommand {
    public static final String COMMAND_NAME = "list-license";

    @Override
    public void run() throws CLIException {
        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed appExt)) {
            throw new CLIException("Application is not licensed", (short) 1);
        }

        DBPLicenseService licenseService = appExt.getLicenseService();
        try {
            // An empty array yields the "No licenses found" message instead of an empty table.
            LMLicense[] licenses = licenseService.getAllProductLicenses();
            if (licenses.length == 0) {
                context().addResult("No licenses found");
            } else {
                List<Map<String, String>> table = new ArrayList<>();
                for (LMLicense license : licenses) {
                    // LinkedHashMap keeps insertion order, so columns appear as ID, Type, Owner,
                    // End Date in every row.
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("ID", license.getLicenseId());
                    row.put("Type", license.getLicenseType().name());
                    row.put("Owner", license.getOwnerName());
                    // A license without a calculated end time shows "N/A" instead of a date.
                    row.put("End Date", license.getCalculatedLicenseEndTime() != null
                        ? license.getCalculatedLicenseEndTime().toString() : "N/A");
                    table.add(row);
                }
                context().addResult(CLIUtils.formatAsTable(table));
            }
        } catch (LMException e) {
            // Any error from the license service ends the command with exit code 1 and keeps the
            // original exception as its cause.
            throw new CLIException("Error listing licenses: " + e.getMessage(), e, (short) 1);
        }
    }
}
