/*
 * Checks how the license manager stores, replaces, deletes and picks licenses, and how it reads
 * license text, using in-memory licenses built by HostTestSupport.license. The host is started
 * once for the class, and every test shares the service, manager and product it yields. The cache
 * is therefore emptied before each test, so that imported licenses don't leak from one test into
 * the next.
 */
package com.renritor.lm.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.test.HostTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The license manager's rules, on the manager of the started application. No product key ships,
 * so licenses are built in memory; the public license service is a closed port here.
 */
class LMLicenseManagerTest {

    private static LicenseServiceEmbedded service;
    private static LMLicenseManager manager;
    private static LMProduct product;

    @BeforeAll
    static void startHost() throws Exception {
        // No deployment name is passed here, so the host starts without one.
        HostTestSupport.start(null);
        service = HostTestSupport.licenseService();
        manager = service.getLicenseManager();
        product = service.getActiveProduct();
    }

    /**
     * Each test begins with no licenses, since all of them import into the one shared manager.
     */
    @BeforeEach
    void clearLicenses() {
        manager.clearLicenseCache();
    }

    @Test
    void expiredLicenseIsImportedOnlyWhenForced() throws Exception {
        // The two numbers place both the start and the end before now, and the last argument holds
        // the license flags, none in this case.
        LMLicense expired = HostTestSupport.license("OLD-1", LMLicenseType.STANDARD, -60, -1, 0);
        // Without force, the expired license is refused with an exception whose message names its
        // id.
        LMException e = assertThrows(LMException.class, () -> manager.importLicense(product, expired, false));
        assertEquals("License OLD-1 is expired", e.getMessage());
        assertEquals(0, manager.getProductLicenses(product).length);

        // Forcing the import stores the license anyway, and lookups by id return the very instance
        // that was imported.
        manager.importLicense(product, expired, true);
        assertArrayEquals(new LMLicense[]{expired}, manager.getProductLicenses(product));
        assertSame(expired, manager.findImportedLicenseById(product, "OLD-1"));
    }

    @Test
    void validLicenseSkipsExpiredAndPendingOnes() throws Exception {
        manager.importLicense(product, HostTestSupport.license("OLD-1", LMLicenseType.STANDARD, -60, -1, 0), true);
        manager.importLicense(product, HostTestSupport.license("NEXT-1", LMLicenseType.STANDARD, 5, 60, 0), false);
        // Only an expired license and one that has not yet started exist, so no valid license is
        // found. The result is null rather than an exception, and a null client name is accepted.
        assertNull(manager.getValidProductLicense(null, product));

        // This license started before now and has a null end, so it has no expiry and is the only
        // one in force.
        LMLicense current = HostTestSupport.license("NOW-1", LMLicenseType.STANDARD, -1, null, 0);
        manager.importLicense(product, current, false);
        assertSame(current, manager.getValidProductLicense("client", product));
    }

    @Test
    void importReplacesLicenseWithSameIdAndDeleteRemovesIt() throws Exception {
        manager.importLicense(product, HostTestSupport.license("L-1", LMLicenseType.STANDARD, -1, 10, 0), false);
        LMLicense renewed = HostTestSupport.license("L-1", LMLicenseType.STANDARD, -1, 400, 0);
        // It has the same id as the first import, so it takes that license's place instead of
        // being added as a second entry.
        manager.importLicense(product, renewed, false);
        assertArrayEquals(new LMLicense[]{renewed}, manager.getProductLicenses(product));

        // Deleting the stored instance leaves the product with no licenses.
        manager.deleteLicense(product, renewed);
        assertEquals(0, manager.getProductLicenses(product).length);
    }

    @Test
    void licenseFailingCheckIsNotValidAndItsFailureIsThrown() throws Exception {
        // An EAP license needs the online check, which cannot succeed in this setup.
        LMLicense eap = HostTestSupport.license("EAP-1", LMLicenseType.EAP, -1, 30, 0);
        manager.importLicense(product, eap, false);

        // The failed check throws with INVALID status instead of returning null. The service-level
        // lookup and invalidation that follow report the same failure.
        LMValidateException e = assertThrows(LMValidateException.class, () -> manager.getValidProductLicense("client", product));
        assertEquals(LMLicenseStatus.INVALID, e.getStatus());
        assertTrue(manager.getLicenseValidationStatus(product, eap).startsWith("Unable to validate Early Access Platform license"));
        assertThrows(LMValidateException.class, () -> service.getActiveProductLicense(false));
        assertFalse(service.invalidateActiveLicense(false));

        // Clearing the cache for this one license drops its stored check failure, so its status
        // reads "ok" again.
        manager.clearLicenseCache(eap);
        assertEquals("ok", manager.getLicenseValidationStatus(product, eap));
    }

    @Test
    void clearingCacheDropsLicensesBuiltInMemory() throws Exception {
        // A TRIAL license is the kind that findTrialLicense looks for.
        manager.importLicense(product, HostTestSupport.license("MEM-1", LMLicenseType.TRIAL, -1, 14, 0), false);
        assertEquals("MEM-1", manager.findTrialLicense(null, product).getLicenseId());

        // Licenses imported only in memory do not survive a full cache clear.
        manager.clearLicenseCache();
        assertNull(manager.findTrialLicense(null, product));
    }

    @Test
    void readingLicenseTextNeedsValidTextAndProductKey() {
        // Text that isn't Base64 fails before any key lookup. Text that gets past that step fails
        // next on the missing product key, and raw subscription data needs the same key.
        assertEquals("Error reading license text",
            assertThrows(LMException.class, () -> manager.readStandardLicense(product, "not base64!")).getMessage());
        assertEquals("No public key found for product 'security'",
            assertThrows(LMException.class, () -> manager.readStandardLicense(product, "TGljZW5zZQ==")).getMessage());
        assertEquals("No public key found for product 'security'",
            assertThrows(LMException.class, () -> manager.readSubscriptionFromData(product, new byte[16])).getMessage());
    }
}
