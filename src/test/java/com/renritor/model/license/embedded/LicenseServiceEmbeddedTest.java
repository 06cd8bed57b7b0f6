/*
 * Exercises the license service's calls as the host's screens use them, first with no licenses and
 * then with a standard or trial license imported into memory. The host is started once with no
 * deployment, and all tests share the service. Its manager's cache is emptied before each test so
 * that imports don't carry over.
 */
package com.renritor.model.license.embedded;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.jdbc.JdbcDriverLicenseProvider;
import com.renritor.jdbc.JdbcDriverLicensed;
import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.model.deploy.AppDeployUtils;
import com.renritor.model.license.TechnicalSupportInfoProvider;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.test.HostTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The calls the host's screens make on the license service of a started application without a
 * deployment. The public license service is a closed port here.
 */
class LicenseServiceEmbeddedTest {

    private static LicenseServiceEmbedded service;

    @BeforeAll
    static void startHost() throws Exception {
        HostTestSupport.start(null);
        service = HostTestSupport.licenseService();
    }

    @BeforeEach
    void clearLicenses() {
        service.getLicenseManager().clearLicenseCache();
    }

    @Test
    void activeProductComesFromApplicationDescriptor() {
        LMProduct product = LMAppUtils.getActiveProduct();
        // The id, version and name come from the application descriptor, and no license is
        // present.
        assertEquals("security", product.getId());
        assertEquals("1.0", product.getVersion());
        assertEquals("Security", product.getName());
        assertFalse(LMAppUtils.hasLicense());
    }

    @Test
    void withoutDeploymentOrLicensesNothingIsActive() throws Exception {
        // With no deployment named at start, both the initialization and the application give
        // null.
        assertNull(AppDeployUtils.initializeApplicationDeployment());
        assertNull(DBPApplicationLicensed.getLicensedApplication().getIntegratedDeployment());
        // With no license at all, each call gives null, false or an empty result, except the
        // encoded license, which throws.
        assertNull(service.getActiveProductLicense(true));
        assertEquals(0, service.getAllProductLicenses().length);
        assertFalse(service.invalidateActiveLicense(true));
        assertNull(service.findTrialLicense());
        assertEquals("No active license found", assertThrows(LMException.class, service::getActiveEncodedLicense).getMessage());
        // With no license, the details text is only this fixed phrase, ending in a space.
        assertEquals("Not licensed! ", AppDeployUtils.getApplicationInfoDetails(DBPApplicationLicensed.getLicensedApplication()));
        // A driver that relies only on the interface's default methods finds no license.
        assertNull(JdbcDriverLicenseProvider.instance.get().locateDriverLicense(new JdbcDriverLicensed() { }));
    }

    @Test
    void importIsRefusedForWantOfProductKey() {
        // The service wraps the manager's key error, so the message is read from the cause.
        LMException e = assertThrows(LMException.class, () -> service.importProductLicense("TGljZW5zZQ=="));
        assertEquals("No public key found for product 'security'", e.getCause().getMessage());
    }

    @Test
    void standardLicenseIsActiveWhileServiceIsUnreachable() throws Exception {
        LMLicense license = HostTestSupport.license("STD-1", LMLicenseType.STANDARD, -1, 30, 0);
        // The license is imported straight into the manager, skipping the text reading that would
        // need a product key.
        service.getLicenseManager().importLicense(service.getActiveProduct(), license, false);

        // The standard license stays active even though the online check can't reach the service.
        assertSame(license, service.getActiveProductLicense(true));
        assertArrayEquals(new LMLicense[]{license}, service.getAllProductLicenses());
        // This call reports true here, where the same kind of call reported false with no license
        // present.
        assertTrue(service.invalidateActiveLicense(false));
        service.validateLicense(license);
        assertEquals("ok", service.getLicenseStatus(license));
        // An in-memory license has no release info and no encoded form, so both calls give null
        // rather than the exception seen when no license exists.
        assertNull(service.getReleaseInfo(license));
        assertSame(license, service.refreshProductLicense(license));
        assertNull(service.getActiveEncodedLicense());
        // A null driver is accepted and gets the active license.
        assertSame(license, JdbcDriverLicenseProvider.instance.get().locateDriverLicense(null));
        // The details text names the licensee and then gives the license id on a second line.
        assertEquals("Licensed to Ann Lee (Acme)\nLicense ID: STD-1",
            AppDeployUtils.getApplicationInfoDetails(DBPApplicationLicensed.getLicensedApplication()));
        // With a license, the support link carries its id in the license parameter instead of a
        // user identity.
        assertEquals(TechnicalSupportInfoProvider.URL_PREFIX + "?license=STD-1", TechnicalSupportInfoProvider.getSupportUrl(license));

        // Deleting by id leaves the list empty.
        service.deleteLicense("STD-1");
        assertEquals(0, service.getAllProductLicenses().length);
    }

    @Test
    void trialLicenseIsFoundAndNeverDeleted() throws Exception {
        LMLicense trial = HostTestSupport.license("TRIAL-1", LMLicenseType.TRIAL, -1, 14, 0);
        service.getLicenseManager().importLicense(service.getActiveProduct(), trial, false);

        assertSame(trial, service.findTrialLicense());
        // A trial license is refused deletion by its type, so the same trial is still found
        // afterwards.
        assertEquals("You can't delete trial license.", assertThrows(LMException.class, () -> service.deleteLicense("TRIAL-1")).getMessage());
        assertSame(trial, service.findTrialLicense());
    }
}
