/*
 * Checks the online license check while no service is reachable: which license types stay valid,
 * what severity the check reports, and how PublicLicenseValidator keeps failures. The manager and
 * product come from a host started once, and all tests share them.
 */
package com.renritor.model.license.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMValidateException;
import com.renritor.lm.api.validation.LicenseCheckResult;
import com.renritor.test.HostTestSupport;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The online license check while the license service is unreachable (a closed port).
 */
class PublicLicenseValidatorTest {

    private static LMLicenseManager manager;
    private static LMProduct product;

    @BeforeAll
    static void startHost() throws Exception {
        HostTestSupport.start(null);
        manager = HostTestSupport.licenseService().getLicenseManager();
        product = HostTestSupport.licenseService().getActiveProduct();
    }

    @Test
    void unreachableServiceKeepsStandardLicenseValid() {
        LMLicense license = HostTestSupport.license("STD-1", LMLicenseType.STANDARD, -1, 30, 0);
        LicenseCheckResult result = LMPublicAPI.checkLicenseStatus("client", manager, license, product);
        // For a standard license an unreachable service is only a warning, and the license stays
        // VALID. As PublicServiceStandInTest shows, a service that answers with a refusal gives
        // ERROR severity instead.
        assertEquals(LMLicenseStatus.VALID, result.getLicenseStatus());
        assertEquals(IStatus.WARNING, result.getCheckStatus().getSeverity());
        assertEquals("License server is unavailable", result.getCheckStatus().getMessage());
        // The checked license is the one that was passed in, not a replacement.
        assertSame(license, result.getRealCheckedLicense());
    }

    @Test
    void unreachableServiceMakesEapAndSubscriptionLicensesInvalid() {
        // An EAP license depends on the check, so it turns INVALID with ERROR severity.
        LicenseCheckResult eap = LMPublicAPI.checkLicenseStatus("client", manager,
            HostTestSupport.license("EAP-1", LMLicenseType.EAP, -1, 30, 0), product);
        assertEquals(LMLicenseStatus.INVALID, eap.getLicenseStatus());
        assertEquals(IStatus.ERROR, eap.getCheckStatus().getSeverity());

        // A standard type that carries the subscription flag is judged the same way as EAP.
        LicenseCheckResult subscription = LMPublicAPI.checkLicenseStatus("client", manager,
            HostTestSupport.license("SUB-1", LMLicenseType.STANDARD, -1, 30, LMLicense.FLAG_SUBSCRIPTION), product);
        assertEquals(LMLicenseStatus.INVALID, subscription.getLicenseStatus());
    }

    @Test
    void failedCheckThrowsAndIsCachedPerLicenseIdAndData() {
        // The validator is built directly, so its failure is seen without going through the
        // manager's lookup.
        PublicLicenseValidator validator = new PublicLicenseValidator();
        LMLicense eap = HostTestSupport.license("EAP-2", LMLicenseType.EAP, -1, 30, 0);

        // The failed check throws with INVALID status and leaves a status message behind.
        LMValidateException e = assertThrows(LMValidateException.class, () -> validator.validateLicense(manager, "client", product, eap));
        assertEquals(LMLicenseStatus.INVALID, e.getStatus());
        assertNotNull(validator.getLicenseValidationStatusMessage(eap));
        // The same id with a different second number finds nothing, so the cache key covers the
        // license data as well as the id.
        assertNull(validator.getLicenseValidationStatus(HostTestSupport.license("EAP-2", LMLicenseType.EAP, -1, 60, 0)));

        // Clearing by id drops the stored failure, so even the original license finds nothing
        // afterwards.
        validator.clearLicenseCache("EAP-2");
        assertNull(validator.getLicenseValidationStatus(eap));
    }
}
