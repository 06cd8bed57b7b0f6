/*
 * Wraps calls to the public licensing service; each method creates its own PublicServiceClient
 * from a client id, a timeout and a retry count, sends one or two requests and turns the text
 * replies into results or exceptions. checkLicenseStatus parses a line-based status reply,
 * collects release and subscription data, and imports a newer license into the license manager
 * when the server flags an update or the stored copy's data hash differs. The trial, early access
 * and user list calls report progress on the given monitor and call done in a finally block. No
 * mutable state is shared; only static constants are.
 */
package com.renritor.model.license.validate;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMReleaseInfo;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUpdateGroupUsersRequest;
import com.renritor.lm.api.LMUtils;
import com.renritor.lm.api.validation.LicenseCheckResult;
import com.renritor.lm.api.validation.LicenseCheckStatus;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.internal.core.LMMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Public license manager API
 */
public class LMPublicAPI {

    public static final String BUNDLE_SYMBOLIC_NAME = "com.renritor.model.license";

    private static final Log log = Log.getLog(LMPublicAPI.class);

    /**
     * Timeout and retry count passed to PublicServiceClient for the status, server time, early
     * access and user list calls; the trial request uses the longer pair below.
     */
    private static final int LICENSE_CHECK_TIMEOUT = 4000;
    private static final int LICENSE_CHECK_RETRIES = 3;
    private static final int TRIAL_LICENSE_REQUEST_TIMEOUT = 60000;
    private static final int TRIAL_LICENSE_REQUEST_RETRIES = 3;

    public static final Status STATUS_LICENSE_SERVER_UNAVAILABLE = new Status(
        Status.OK,
        BUNDLE_SYMBOLIC_NAME,
        "License server is unavailable. Check your internet connection and/or firewall settings and restart application.");


    /**
     * Catches every Exception, so failures come back as a result with an ERROR check status and
     * license status VALID. An empty reply counts as an unreachable server: EAP and subscription
     * licenses then get INVALID, any other license gets VALID with LM_SERVICE_UNAVAILABLE. The
     * EAP, subscription and malformed-first-line returns leave the real checked license unset.
     */
    public static LicenseCheckResult checkLicenseStatus(
        String clientId,
        LMLicenseManager licenseManager,
        LMLicense license,
        LMProduct product)
    {
        PublicServiceClient client = new PublicServiceClient(clientId, LICENSE_CHECK_TIMEOUT, LICENSE_CHECK_RETRIES);
        // Starts as the given license and changes only when an update is found, so the catch block
        // reports whichever license was current when the failure occurred.
        LMLicense realCheckedLicense = license;
        try {
            String licenseStatusText = client.checkLicenseStatus(license, product);
            if (CommonUtils.isEmpty(licenseStatusText)) {
                if (license.getLicenseType() == LMLicenseType.EAP) {
                    // EAP licenses can't be checked without internet
                    return new LicenseCheckResult(
                        new LicenseCheckStatus(
                            "Unable to validate Early Access Platform license.\nCheck your internet connection and/or firewall settings and restart application.",
                            LicenseCheckStatus.CheckStatus.ERROR), LMLicenseStatus.INVALID);
                }
                if (license.isSubscription()) {
                    // Subscription licenses can't be checked without internet
                    return new LicenseCheckResult(
                        new LicenseCheckStatus(
                            "Unable to validate Subscription license.\nCheck your internet connection and/or firewall settings and restart application.",
                            LicenseCheckStatus.CheckStatus.ERROR), LMLicenseStatus.INVALID);
                }
                LicenseCheckResult checkResult = new LicenseCheckResult(
                    new LicenseCheckStatus(
                        "License server is unavailable",
                        LicenseCheckStatus.CheckStatus.LM_SERVICE_UNAVAILABLE), LMLicenseStatus.VALID);
                checkResult.setRealCheckedLicense(realCheckedLicense);
                return checkResult;
            }

            // Expected reply: a first line "CODE: message", then optional key lines and "-- "
            // section markers. For example, "EXPIRED: License expired" gives statusCode "EXPIRED"
            // and statusMessage "License expired" after trimming.
            BufferedReader br = new BufferedReader(new StringReader(licenseStatusText));

            String licenseStatusString = br.readLine();
            int divPos = licenseStatusString.indexOf(':');
            // A first line with no colon makes the license INVALID, with the whole line shown in
            // the message.
            if (divPos == -1) {
                return new LicenseCheckResult(new LicenseCheckStatus(
                    "Bad check status: " + licenseStatusString,
                    LicenseCheckStatus.CheckStatus.ERROR), LMLicenseStatus.INVALID);
            }

            String statusCode = licenseStatusString.substring(0, divPos).trim();
            String statusMessage = licenseStatusString.substring(divPos + 1).trim();

            LMLicenseStatus licenseStatus;
            try {
                // valueOf needs the exact enum constant name, case included; an unknown code is
                // logged and treated as VALID.
                licenseStatus = LMLicenseStatus.valueOf(statusCode);
            } catch (IllegalArgumentException e) {
                log.debug("Bad license status: [" + statusCode + "]");
                licenseStatus = LMLicenseStatus.VALID;
            }

            // The check status is OK whenever a status line was parsed, even when the license
            // status itself is EXPIRED or INVALID.
            LicenseCheckResult checkResult = new LicenseCheckResult(new LicenseCheckStatus(statusMessage, LicenseCheckStatus.CheckStatus.OK), licenseStatus);

            // Read other data
            boolean needsUpdate = false;
            String releaseVersion = null;
            String releaseDate = null;
            StringBuilder subscriptionInfo = new StringBuilder();
            boolean inSubscription = false;
            // Blank lines are skipped, and the release keys are tested before the section flag, so
            // those key lines are never added to the subscription text. "-- LICENSE_UPDATE" sets
            // the update flag and closes the subscription section. After "-- SUBSCRIPTION", every
            // other line is collected with its newline restored. Key values are not trimmed, so a
            // space after the colon stays in the value.
            for (;;) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                if (CommonUtils.isEmpty(line)) {
                    continue;
                }
                if (line.startsWith("CURRENT_MAJOR_RELEASE_VERSION:")) {
                    releaseVersion = line.substring("CURRENT_MAJOR_RELEASE_VERSION:".length());
                } else if (line.startsWith("CURRENT_MAJOR_RELEASE_DATE:")) {
                    releaseDate = line.substring("CURRENT_MAJOR_RELEASE_DATE:".length());
                } else if (line.startsWith("-- LICENSE_UPDATE")) {
                    needsUpdate = true;
                    inSubscription = false;
                } else if (line.startsWith("-- SUBSCRIPTION")) {
                    inSubscription = true;
                } else if (inSubscription) {
                    subscriptionInfo.append(line).append("\n");
                }
            }

            // Release info is set only for EAP licenses that have both keys. The date must be ISO
            // yyyy-MM-dd; otherwise DateTimeParseException reaches the outer catch, which yields
            // an ERROR result with VALID status.
            if (license.getLicenseType() == LMLicenseType.EAP && CommonUtils.isNotEmpty(releaseVersion) && CommonUtils.isNotEmpty(releaseDate)) {
                LocalDate nextReleaseDate = LocalDate.parse(releaseDate, DateTimeFormatter.ISO_LOCAL_DATE);
                LMReleaseInfo releaseInfo = new LMReleaseInfo(
                    releaseVersion,
                    nextReleaseDate);
                checkResult.setReleaseInfo(releaseInfo);
            }

            // The collected block is decoded by LMUtils and then by the license manager. An
            // IOException is only logged and leaves the subscription unset; other exceptions reach
            // the outer catch.
            if (license.isSubscription() && subscriptionInfo.length() > 0) {
                try {
                    byte[] subEncrypted = LMUtils.readEncryptedString(new StringReader(subscriptionInfo.toString()));
                    LMSubscription subscription = licenseManager.readSubscriptionFromData(product, subEncrypted);
                    checkResult.setSubscription(subscription);
                } catch (IOException e) {
                    log.debug("Error reading subscription info", e);
                }
            }

            // Check for license update
            LMLicense updatedLicense = null;

            // A flagged update is fetched with a second request; an empty reply or a read failure
            // leaves updatedLicense null, so nothing is imported.
            if (needsUpdate) {
                String licenseUpdate = client.getLicenseUpdate(license, product);
                if (!CommonUtils.isEmpty(licenseUpdate)) {
                    try {
                        updatedLicense = licenseManager.readStandardLicense(product, licenseUpdate);
                    } catch (LMException e) {
                        log.error("License update read failed", e);
                    }
                }
            } else {
                // Compare with current
                LMLicense[] currentLicenses = licenseManager.getProductLicenses(product);
                // Without a server update, the stored license with the same id is found; if its
                // data hash differs from the checked one, the checked license itself is imported
                // over it.
                LMLicense existingLicense = Arrays.stream(currentLicenses).filter(existsLicense -> license.getLicenseId().equals(existsLicense.getLicenseId())).findFirst().orElse(null);
                if (existingLicense != null && !existingLicense.getDataHash().equals(license.getDataHash())) {
                    // License data was changed and we do not use checked license
                    updatedLicense = license;
                }
            }
            if (updatedLicense != null) {
                // Set before the import, so the result names the updated license even if
                // importLicense fails.
                realCheckedLicense = updatedLicense;
                try {
                    // forceImport is true only when the server reported EXPIRED or CANCELED.
                    boolean forceImport =
                        licenseStatus == LMLicenseStatus.EXPIRED ||
                        licenseStatus == LMLicenseStatus.CANCELED;
                    licenseManager.importLicense(product, updatedLicense, forceImport);
                    log.debug("License info was updated from the server");
                } catch (LMException e) {
                    log.error("License updating license", e);
                }
            }

            checkResult.setRealCheckedLicense(realCheckedLicense);
            return checkResult;
        } catch (Exception e) {
            LicenseCheckResult checkResult = new LicenseCheckResult(
                new LicenseCheckStatus(
                    "Error checking license status: " + e.getMessage(),
                    LicenseCheckStatus.CheckStatus.ERROR,
                    e), LMLicenseStatus.VALID);
            checkResult.setRealCheckedLicense(realCheckedLicense);
            return checkResult;
        }
    }

    /**
     * Counts two monitor units, one for the ping and one for the request. An LMException at either
     * step becomes a DBException with a localized message: the ping message is bound with a host
     * name and the error text, the request message with the error text only. Nothing from the
     * reply is returned.
     */
    public static void requestTrialLicense(DBRProgressMonitor monitor, String clientId, LMProduct product, LicenseRequest request) throws DBException {
        PublicServiceClient client = new PublicServiceClient(clientId, TRIAL_LICENSE_REQUEST_TIMEOUT, TRIAL_LICENSE_REQUEST_RETRIES);

        try {
            monitor.beginTask("Request trial license", 2);
            // Ping server
            try {
                monitor.subTask("Check license server");
                log.debug("Ping license server");
                log.debug("Ping result: " + client.ping());
                monitor.worked(1);
            } catch (LMException e) {
                throw new DBException(NLS.bind(LMMessages.api_trial_license_request_error_ping_failed, "licensing.example", e.getMessage()), e);
            }

            // Request key
            try {
                monitor.subTask("Generate license");
                log.debug("Request trial license");
                client.requestTrialLicense(product, request);
                monitor.worked(1);
            } catch (LMException e) {
                throw new DBException(NLS.bind(LMMessages.api_trial_license_request_error_request_failed, e.getMessage()), e);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Returns null when the application is not a DBPApplicationLicensed, when the reply is empty,
     * or on LMException. The workspace id serves as the client id. A reply that is not an ISO
     * zoned date-time raises DateTimeParseException to the caller, since only LMException is
     * caught.
     */
    public static ZonedDateTime getServerTime() {
        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed)) {
            return null;
        }
        PublicServiceClient client = new PublicServiceClient(
            DBWorkbench.getPlatform().getWorkspace().getWorkspaceId(),
            LICENSE_CHECK_TIMEOUT,
            LICENSE_CHECK_RETRIES);
        try {
            String serverTime = client.getServerTime();
            if (CommonUtils.isEmpty(serverTime)) {
                return null;
            }
            return ZonedDateTime.parse(serverTime, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } catch (LMException e) {
            log.debug("Error getting LM server time: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the license parsed from the server reply without importing it into the manager. An
     * empty reply or a null parse result throws LMException, and errors from readStandardLicense
     * propagate unchanged.
     */
    public static LMLicense joinEarlyAccessProgram(
        DBRProgressMonitor monitor,
        String clientId,
        LMProduct product,
        LMLicense license,
        LMLicenseManager licenseManager
    ) throws LMException {
        PublicServiceClient client = new PublicServiceClient(clientId, LICENSE_CHECK_TIMEOUT, LICENSE_CHECK_RETRIES);

        try {
            monitor.beginTask("Join Early Access Program", 1);
            String newLicenseText = client.joinEarlyAccessProgram(license, product);
            if (CommonUtils.isEmpty(newLicenseText)) {
                throw new LMException("Unable to obtain new license");
            }
            LMLicense newLicense = licenseManager.readStandardLicense(product, newLicenseText);
            if (newLicense == null) {
                throw new LMException("Unable to read new license");
            }
            monitor.worked(1);
            return newLicense;
        } finally {
            monitor.done();
        }
    }

    /**
     * Returns the raw reply text. A reply starting with "ERROR: " is turned into an LMException
     * with that prefix removed, so "ERROR: no seats" gives the message "no seats".
     */
    public static String updateUserList(
        DBRProgressMonitor monitor,
        String clientId,
        LMLicense license,
        LMUpdateGroupUsersRequest licenseChanges
    ) throws LMException {
        PublicServiceClient client = new PublicServiceClient(clientId, LICENSE_CHECK_TIMEOUT, LICENSE_CHECK_RETRIES);

        try {
            monitor.beginTask("Update group license user list", 1);
            String newLicenseText = client.updateUserList(license, licenseChanges);
            if (CommonUtils.isEmpty(newLicenseText)) {
                throw new LMException("Unable to obtain new license");
            }
            if (newLicenseText.startsWith("ERROR: ")) {
                throw new LMException(newLicenseText.substring("ERROR: ".length()));
            }
            monitor.worked(1);
            return newLicenseText;
        } finally {
            monitor.done();
        }
    }

}
