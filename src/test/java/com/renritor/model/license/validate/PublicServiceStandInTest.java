/*
 * Points the license module at a local HTTP server from LicenseServerStandIn that refuses every
 * request, then checks how each call to the public license service reports that refusal. The
 * server is started, and its URL published as a system property, before the host starts so that
 * the module picks it up. All tests share the server and the service, and the server is stopped
 * after the last test.
 */
package com.renritor.model.license.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMUpdateGroupUsersRequest;
import com.renritor.lm.api.LMValidateException;
import com.renritor.lm.api.validation.LicenseCheckResult;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.test.HostTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import licenseserver.LicenseServerStandIn;
import org.eclipse.core.runtime.IStatus;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calls to the public license service, with the module pointed at the stand-in that refuses
 * every request.
 */
class PublicServiceStandInTest {

    /**
     * An anonymous monitor that relies on the interface's default methods, passed to the calls
     * that need a monitor.
     */
    private static final DBRProgressMonitor MONITOR = new DBRProgressMonitor() { };

    private static HttpServer server;
    private static LicenseServiceEmbedded service;

    @BeforeAll
    static void startServiceAndHost() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        server = LicenseServerStandIn.start(0);
        // This has to come before HostTestSupport.start so that the module sees this URL.
        System.setProperty("lm.service.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/lmp/");
        HostTestSupport.start(null);
        service = HostTestSupport.licenseService();
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    /**
     * Always uses the id "STD-1" with the standard type, so only the flags vary.
     */
    private static LMLicense standardLicense(long flags) {
        return HostTestSupport.license("STD-1", LMLicenseType.STANDARD, -1, 30, flags);
    }

    @Test
    void refusedCheckKeepsLicenseValidWithErrorStatus() {
        LicenseCheckResult result = LMPublicAPI.checkLicenseStatus("client", service.getLicenseManager(), standardLicense(0), service.getActiveProduct());
        // A refused check still leaves the license VALID, but with ERROR severity and the refusal
        // in the message.
        assertEquals(LMLicenseStatus.VALID, result.getLicenseStatus());
        assertEquals(IStatus.ERROR, result.getCheckStatus().getSeverity());
        assertEquals("Error checking license status: License check failed", result.getCheckStatus().getMessage());
    }

    @Test
    void subscriptionWithoutSubscriptionInfoIsInvalid() {
        LMLicense subscription = standardLicense(LMLicense.FLAG_SUBSCRIPTION);
        // The subscription flag makes validation look for subscription information, and with none
        // to be had it throws with INVALID status.
        LMValidateException e = assertThrows(LMValidateException.class, () -> service.validateLicense(subscription));
        assertEquals(LMLicenseStatus.INVALID, e.getStatus());
        assertTrue(e.getMessage().startsWith("Can't find subscription information for license 'STD-1'"), e.getMessage());
    }

    @Test
    void trialRequestFailsAtPingNamingLicensingHost() {
        LicenseRequest request = new LicenseRequest("ann@acme.example", "Ann", "Lee", "Acme", true);
        // The request stops at the ping, and the message names the licensing host.
        DBException e = assertThrows(DBException.class, () -> service.requestTrialLicense(MONITOR, request));
        assertTrue(e.getMessage().startsWith("Can't reach the license server licensing.example: Ping failed"), e.getMessage());
    }

    @Test
    void joiningEarlyAccessProgramIsRefused() {
        // Joining is refused with a fixed message.
        LMException e = assertThrows(LMException.class, () -> service.joinEarlyAccessProgram(MONITOR, standardLicense(0)));
        assertEquals("Unable to join Early Access Program", e.getMessage());
    }

    @Test
    void userListUpdateNeedsChangesAndIsRefused() {
        // With no users in any of the three lists, the update is refused with its own message,
        // unlike the refused call that follows.
        LMException none = assertThrows(LMException.class, () -> service.updateUserList(MONITOR, standardLicense(0),
            new LMUpdateGroupUsersRequest(List.of(), List.of(), List.of())));
        assertEquals("No changes in license users", none.getMessage());

        // Adding one user makes a real request, which the server refuses.
        LMException refused = assertThrows(LMException.class, () -> service.updateUserList(MONITOR, standardLicense(0),
            new LMUpdateGroupUsersRequest(List.of("bob@acme.example"), List.of(), List.of())));
        assertEquals("License check failed", refused.getMessage());
    }

    @Test
    void serverTimeIsNullWhenRefused() {
        // A refused time request gives null rather than an exception.
        assertNull(LMPublicAPI.getServerTime());
    }

    @Test
    void customerCheckIsRefused() {
        // The client is built directly with only a client name, and its customer check is refused
        // with a message of its own.
        PublicServiceClient client = new PublicServiceClient("client");
        LMException e = assertThrows(LMException.class, () -> client.checkCustomerEmail(service.getActiveProduct(), "ann@acme.example"));
        assertEquals("Customer check failed", e.getMessage());
    }
}
