/*
 * Checks that the launcher finds, builds and starts a marketplace deployment declared in test
 * resources, and how descriptors react to bad product entries. The host is started once with
 * "marketplace", and all tests share its application. Tests that make TestDeployment fail set a
 * static flag and reset it in finally, because every later test sees that flag. deploymentElement
 * builds descriptors from XML in a registry of its own, apart from the host's registry.
 */
package com.renritor.model.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.model.license.TechnicalSupportInfoProvider;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.test.HostTestSupport;
import com.renritor.test.TestDeployment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A deployment contributed on the class path (test resources, deployments/marketplace), started
 * by the launcher.
 */
class ApplicationDeploymentTest {

    private static DBPApplicationLicensed application;

    @BeforeAll
    static void startHost() throws Exception {
        // The argument names the deployment to start, while the other test classes pass null and
        // get no deployment.
        HostTestSupport.start("marketplace");
        application = DBPApplicationLicensed.getLicensedApplication();
    }

    @Test
    void launcherStartsContributedDeployment() throws Exception {
        DBPIntegratedDeployment deployment = application.getIntegratedDeployment();
        assertInstanceOf(TestDeployment.class, deployment);
        assertEquals("test-marketplace", deployment.getDescriptorId());
        // The registry holds the same instance that the application reports, not a second one.
        assertSame(deployment, ApplicationDeploymentRegistry.getInstance().getDeploymentInstance());
        // The details text for a deployment names its descriptor id.
        assertEquals("Deployment test-marketplace on N/A", AppDeployUtils.getApplicationInfoDetails(application));
    }

    @Test
    void failingValidationStopsLaunch() {
        // The flag is reset in finally so that a failed assertion cannot leave later tests failing
        // validation.
        TestDeployment.failValidation = true;
        try {
            DBException e = assertThrows(DBException.class, AppDeployUtils::initializeApplicationDeployment);
            // The validation failure text follows a fixed prefix, on a line of its own.
            assertEquals("Application launch failed:\nMarketplace check failed", e.getMessage());
        } finally {
            TestDeployment.failValidation = false;
        }
    }

    @Test
    void failingConstructorKeepsItsError() throws Exception {
        // The descriptor is built before the flag is set, so only getInstance meets the failure
        // and the descriptor does not.
        ApplicationDeploymentDescriptor descriptor = new ApplicationDeploymentDescriptor(deploymentElement(""));
        TestDeployment.failConstruction = true;
        try {
            DBException e = assertThrows(DBException.class, descriptor::getInstance);
            assertEquals("Error creating application deployment", e.getMessage());
            // The constructor's own error sits two causes down: one wrapper lies between it and
            // the DBException that is thrown.
            assertEquals("Deployment not available", e.getCause().getCause().getMessage());
        } finally {
            TestDeployment.failConstruction = false;
        }
    }

    @Test
    void noAutoLicenseWithoutMarketplaceProduct() throws Exception {
        LicenseServiceEmbedded service = HostTestSupport.licenseService();
        // The marketplace deployment here has no product entry, so no license is created for it
        // automatically.
        assertNull(service.getActiveProductLicense(false));
        assertEquals(0, service.getAllProductLicenses().length);
    }

    @Test
    void userIdentityIsKeptInSecretStoreAndRequiredForSupportLink() throws Exception {
        // With a null license, the support link needs a user identity and refuses to build without
        // one.
        DBException refused = assertThrows(DBException.class, () -> TechnicalSupportInfoProvider.getSupportUrl(null));
        assertEquals("You have to specify Account e-mail in order to receive customer support", refused.getMessage());

        // Once set, the identity appears in the link as the user query parameter.
        application.getIntegratedDeployment().setUserIdentityValue("ann@acme.example");
        assertEquals(TechnicalSupportInfoProvider.URL_PREFIX + "?user=ann@acme.example", TechnicalSupportInfoProvider.getSupportUrl(null));

        // A fresh deployment built from the same descriptor reads the value back, so the value is
        // stored outside the instance.
        TestDeployment reloaded = new TestDeployment(ApplicationDeploymentRegistry.getInstance().getDeploymentDescriptor());
        assertEquals("ann@acme.example", reloaded.getUserIdentityValue());
        assertEquals("ann@acme.example", AppDeployUtils.getUserIdentityValue());
    }

    @Test
    void marketplaceProductNeedsDecodableIdentifierAndMandatoryAttributes() {
        // The type and deploymentType attributes are present here, but the identifier can't be
        // decoded.
        DBCException undecodable = assertThrows(DBCException.class, () -> new ApplicationDeploymentDescriptor(deploymentElement(
            "<product id='p1' type='cloud' deploymentType='instance'><identifier>AAAA</identifier></product>")));
        assertEquals("Error decoding marketplace product identifier", undecodable.getMessage());

        // The same product entry, but with no identifier element at all.
        DBCException missing = assertThrows(DBCException.class, () -> new ApplicationDeploymentDescriptor(deploymentElement(
            "<product id='p1' type='cloud' deploymentType='instance'/>")));
        assertEquals("Invalid marketplace deployment configuration. Missing valid product identifier", missing.getMessage());

        // This entry lacks both the type and the identifier, yet it fails on the type. So the type
        // is checked before the identifier, and its absence raises a NullPointerException rather
        // than a DBCException.
        NullPointerException noType = assertThrows(NullPointerException.class, () -> new ApplicationDeploymentDescriptor(deploymentElement(
            "<product id='p1' deploymentType='instance'/>")));
        assertEquals("Product source is missing", noType.getMessage());
    }

    /**
     * A deployment element with the given children, read by a registry of its own.
     */
    private static IConfigurationElement deploymentElement(String children) {
        // The extension point declared here must match ApplicationDeploymentRegistry.EXTENSION_ID.
        // Otherwise the final lookup finds no element and indexing the empty array throws. The
        // class attribute is what makes getInstance build a TestDeployment.
        String xml = "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"
            + "<extension-point id=\"com.renritor.deployment\" name=\"d\"/>"
            + "<extension point=\"com.renritor.deployment\"><deployment id=\"d1\" class=\"" + TestDeployment.class.getName() + "\">"
            + children + "</deployment></extension></plugin>";
        // One token serves both as the registry's master token and as the contribution token,
        // which lets addContribution accept the XML.
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        // The false argument keeps the contribution from being persisted.
        registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
            ContributorFactorySimple.createContributor("test"), false, "test", null, token);
        return registry.getConfigurationElementsFor(ApplicationDeploymentRegistry.EXTENSION_ID)[0];
    }
}
