/*
 * Implements the license service on top of an LMLicenseManager that keeps imported licenses in a
 * per-user folder, with a deployment-derived auto license as fallback. The constructor creates the
 * key provider and the manager (with a shared environment and a root folder), then sets a global
 * custom license path, then may move the config file into the workspace metadata. Lookups ask the
 * manager first and fall back to the cached auto license. Validation and status checks skip the
 * manager when the license is that same auto license object. The workspace ID serves as client ID
 * for manager calls and for remote trial, early-access and user-list requests.
 */
package com.renritor.model.license.embedded;

import com.renritor.lm.api.LMEnvironment;
import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMKeyProvider;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMLicenseValidator;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMReleaseInfo;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUpdateGroupUsersRequest;
import com.renritor.lm.api.LMUtils;
import com.renritor.lm.api.LMValidateException;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.model.license.validate.LMPublicAPI;
import com.renritor.model.license.validate.LicenseRequest;
import com.renritor.model.license.validate.PublicLicenseValidator;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

/**
 * License service embedded implementation.
 * It operates main license keys bundled with product distribution.
 * Licenses imported locally are read too, and a deployment auto license is the fallback when
 * none is stored.
 */
public class LicenseServiceEmbedded implements DBPLicenseService {

    private static final Log log = Log.getLog(LicenseServiceEmbedded.class);

    /**
     * File name resolved inside the workspace metadata folder when the constructor is given
     * newValidator true.
     */
    public static final String LICENSE_FILE_NAME = ".lm"; //$NON-NLS-1$

    /**
     * Default name of the environment variable holding a custom license path, used when the
     * product sets no variable name of its own.
     */
    public static final String DBEAVER_LICENSE_CUSTOM_PATH = "DBEAVER_LICENSE_CUSTOM_PATH";
    /**
     * Product property whose value names the environment variable to read the custom license path
     * from.
     */
    private static final String PRODUCT_PROP_LICENSE_PATH_ENV_VAR = "licensePathEnvVar";

    protected final LMLicenseManager licenseManager;

    /**
     * Shared by every instance; the static block fills the purchase and archive URLs from the
     * running product's properties, and leaves them unset when there is no product.
     */
    private static final LMEnvironment lmEnvironment = new LMEnvironment();
    static {
        IProduct product = Platform.getProduct();
        if (product != null) {
            lmEnvironment.setProductPurchaseURL(product.getProperty("productPurchaseURL"));
            lmEnvironment.setArchiveURL(product.getProperty("archiveURL"));
        }
    }

    /**
     * Lazily filled cache; since a failed creation also leaves it null, getAutoLicense tries again
     * on each call until a license is obtained.
     */
    private LMLicense autoLicense;

    private final LicenseKeyProviderEmbedded keyProvider;

    public LicenseServiceEmbedded() {
        this(false);
    }

    public LicenseServiceEmbedded(boolean newValidator) {
        this(newValidator, PublicLicenseValidator.PUBLIC_LICENSE_VALIDATOR);
    }

    public LicenseServiceEmbedded(boolean newValidator, LMLicenseValidator validator) {
        log.debug("\tInitialize license manager for " + LMAppUtils.getActiveProduct().getId());
        this.keyProvider = new LicenseKeyProviderEmbedded();
        this.licenseManager = new LMLicenseManager(
            lmEnvironment,
            keyProvider,
            validator,
            getLicenceRootFolder());
        // The custom path is set through a static method, so it applies to the license manager
        // class as a whole, not only to this instance.
        setLicenseCustomPath();

        // With a new validator the config path moves to the workspace metadata, keeping its stored
        // state apart from the shared license folder.
        if (newValidator) {
            // Use separate storage for license checker
            licenseManager.setConfigPath(DBWorkbench.getPlatform().getWorkspace().getMetadataFolder().resolve(LICENSE_FILE_NAME));
        }
    }

    private LMLicense obtainAutoLicense() {
        try {
            // A DBCException from deployment lookup is logged and becomes null, which means no
            // auto license.
            return DeploymentLicenseManager.createAutoLicense(getActiveProduct());
        } catch (DBCException e) {
            log.error("Error verifying auto-license", e);
        }
        return null;
    }

    public LMKeyProvider getKeyProvider() {
        return this.keyProvider;
    }

    protected LMLicense getAutoLicense() {
        if (autoLicense == null) {
            autoLicense = obtainAutoLicense();
        }
        return autoLicense;
    }

    public LMLicense getActiveProductLicense(boolean forceRefresh) throws LMException {
        // The client ID is sent only on a forced refresh. The auto license is used only when the
        // manager returns null; an exception from the manager propagates and skips the fallback.
        LMLicense license = licenseManager.getValidProductLicense(forceRefresh ? getClientId() : null, LMAppUtils.getActiveProduct());
        if (license == null) {
            license = getAutoLicense();
        }
        return license;
    }

    @Override
    public LMLicense[] getAllProductLicenses() {
        LMLicense[] licenses = licenseManager.getProductLicenses(LMAppUtils.getActiveProduct());
        // The auto license is listed only if an earlier call already obtained it; this method
        // never triggers its creation.
        if (licenses.length == 0 && autoLicense != null) {
            return new LMLicense[]{autoLicense};
        } else {
            return licenses;
        }
    }

    public LMLicense importProductLicense(String licenseText) throws LMException {
        try {
            // The text is trimmed before decoding, and any failure during decoding or import is
            // wrapped in a single LMException.
            byte[] licenseData = LMUtils.readEncryptedString(new StringReader(licenseText.trim()));
            return licenseManager.importLicense(LMAppUtils.getActiveProduct(), getClientId(), licenseData);
        } catch (Exception e) {
            throw new LMException("Error importing license", e);
        }
    }

    public boolean invalidateActiveLicense(boolean forceRefresh) throws LMException {
        if (forceRefresh) {
            // A forced refresh empties the manager's cache first, so the check below reads
            // licenses again.
            licenseManager.clearLicenseCache();
        }
        try {
            LMLicense license = licenseManager.getValidProductLicense(getClientId(), LMAppUtils.getActiveProduct());
            // Succeeds when either a stored valid license or an auto license exists.
            if (license == null && getAutoLicense() == null) {
                log.error("No license found for " + LMAppUtils.getActiveProduct().getName());
                return false;
            }
            return true;
        } catch (LMValidateException lmException) {
            log.error(lmException.getMessage(), lmException);
            // A validation error still counts as success only when its status is VALID; other
            // exceptions are rethrown wrapped.
            return lmException.getStatus() == LMLicenseStatus.VALID;
        } catch (Exception e) {
            throw new LMException("Error reading valid license info", e);
        }
    }

    protected String getClientId() {
        return DBWorkbench.getPlatform().getWorkspace().getWorkspaceId();
    }

    public void validateLicense(LMLicense license) throws LMValidateException {
        // Compared by identity, so only the cached auto license object skips validation, not an
        // equal copy of it.
        if (license == autoLicense) {
            // Auto license
            return;
        }
        licenseManager.validateLicense(getClientId(), LMAppUtils.getActiveProduct(), license);
    }

    public String getLicenseStatus(LMLicense license) throws LMException {
        // The cached auto license always reports "ok" without asking the manager.
        if (license == autoLicense) {
            // Auto license
            return "ok";
        }
        return licenseManager.getLicenseValidationStatus(LMAppUtils.getActiveProduct(), license);
    }

    @Override
    public LMProduct getActiveProduct() {
        return LMAppUtils.getActiveProduct();
    }

    @Override
    public LMSubscription getSubscriptionInfo(LMLicense license) throws LMException {
        return licenseManager.getSubscriptionInfo(license);
    }

    @Override
    public LMReleaseInfo getReleaseInfo(LMLicense license) {
        return licenseManager.getReleaseInfo(license);
    }

    @Override
    public void deleteLicense(LMLicense license) throws LMException {
        // Trial licenses are refused here before the manager is asked to delete anything.
        if (license.getLicenseType() == LMLicenseType.TRIAL) {
            throw new LMException("You can't delete trial license.");
        }
        licenseManager.deleteLicense(LMAppUtils.getActiveProduct(), license);
    }

    @Override
    public void deleteLicense(String licenseId) throws LMException {
        // The search runs over getAllProductLicenses, which can include the cached auto license; a
        // missing ID throws LMException instead of returning quietly.
        final LMLicense lmLicense = Arrays.stream(this.getAllProductLicenses())
            .filter(l -> licenseId.equals(l.getLicenseId()))
            .findFirst()
            .orElseThrow(() -> new LMException("Cannot find any license with id '" + licenseId + "'"));
        this.deleteLicense(lmLicense);
    }

    @Override
    public LMLicense refreshProductLicense(LMLicense license) throws LMException {
        // The cache entry for this license is dropped and the license revalidated before the fresh
        // copy is looked up by its ID among imported licenses.
        licenseManager.clearLicenseCache(license);
        licenseManager.validateLicense(getClientId(), LMAppUtils.getActiveProduct(), license);
        return licenseManager.findImportedLicenseById(LMAppUtils.getActiveProduct(), license.getLicenseId());
    }

    @Override
    public String getActiveEncodedLicense() throws LMException {
        final LMLicense license = getActiveProductLicense(false);
        if (license == null) {
            throw new LMException("No active license found");
        }
        // A license without encoded bytes returns null rather than an empty string; no license at
        // all throws.
        final byte[] encoded = license.getEncoded();
        if (encoded == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(encoded);
    }

    public LMLicense findTrialLicense() throws LMException {
        return licenseManager.findTrialLicense(getClientId(), LMAppUtils.getActiveProduct());
    }

    public void requestTrialLicense(DBRProgressMonitor monitor, LicenseRequest request) throws DBException {
        LMPublicAPI.requestTrialLicense(monitor, getClientId(), LMAppUtils.getActiveProduct(), request);
    }

    public LMLicense joinEarlyAccessProgram(DBRProgressMonitor monitor, LMLicense license) throws LMException {
        LMProduct product = LMAppUtils.getActiveProduct();
        LMLicense newLicense = LMPublicAPI.joinEarlyAccessProgram(monitor, getClientId(), product, license, licenseManager);
        // The license returned by the public API is stored locally right away, with the flag set
        // to true.
        licenseManager.importLicense(product, newLicense, true);
        return newLicense;
    }

    /**
     * An existing working directory is used as is. If creating it fails, the user home ".jkiss-lm"
     * folder is used; that path is returned even when creating it fails too, with only an error
     * logged.
     */
    private static Path getLicenceRootFolder() {
        String workingDirectory = RuntimeUtils.getWorkingDirectory(".jkiss-lm");
        Path directory = Path.of(workingDirectory);
        if (!Files.exists(directory)) {
            try {
                Files.createDirectories(directory);
            } catch (Exception e) {
                Path legacyDir = Path.of(System.getProperty("user.home"), ".jkiss-lm");
                log.warn("Can't create License folder in " + directory.toAbsolutePath() + "\n Using backup destination: " + legacyDir.toAbsolutePath());
                if (!Files.exists(legacyDir)) {
                    try {
                        Files.createDirectories(legacyDir);
                    } catch (Exception eLegacy) {
                        log.error("Can't create LM config directory: " + eLegacy.getMessage());
                    }
                }
                return legacyDir;
            }
        }
        return directory;
    }

    public String updateUserList(DBRProgressMonitor monitor, LMLicense license, LMUpdateGroupUsersRequest licenseChanges) throws LMException {
        return LMPublicAPI.updateUserList(monitor, getClientId(), license, licenseChanges);
    }

    public LMLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void clearAutoLicense() {
        autoLicense = null;
    }

    /**
     * An environment path wins only when it names an existing file or folder. Otherwise the
     * product's "productLicense" URL is resolved to a local file through FileLocator. Throwable is
     * caught so a bad URL cannot break construction.
     */
    private void setLicenseCustomPath() {
        IProduct product = Platform.getProduct();
        String envLicensePath = getEnvLicenseCustomPath(product);
        if (CommonUtils.isNotEmpty(envLicensePath)) {
            try {
                Path envPath = Path.of(envLicensePath);
                if (Files.exists(envPath)) {
                    LMLicenseManager.setLicenseCustomPath(envLicensePath);
                    return;
                }
            } catch (Exception e) {
                log.warn("Error opening custom license path from environment variable " + envLicensePath, e);
            }
        }
        if (product == null) {
            return;
        }
        String pathToLicenseFile = product.getProperty("productLicense");
        if (CommonUtils.isEmpty(pathToLicenseFile)) {
            // No license file for this product
            return;
        }
        try {
            URL url = FileLocator.toFileURL(new URL(pathToLicenseFile));
            File localFile = new File(url.getFile());
            LMLicenseManager.setLicenseCustomPath(localFile.getAbsolutePath());
        } catch (Throwable e) {
            log.warn("Error opening product license", e);
        }
    }

    /**
     * Returns "" when there is no product; with a product it returns System.getenv of the chosen
     * variable, which is null when that variable is unset.
     */
    public static String getEnvLicenseCustomPath(IProduct product) {
        String envLicensePath = "";
        if (product != null) {
            String envVarName = product.getProperty(PRODUCT_PROP_LICENSE_PATH_ENV_VAR);
            if (CommonUtils.isEmpty(envVarName)) {
                envVarName = DBEAVER_LICENSE_CUSTOM_PATH;
            }
            envLicensePath = System.getenv(envVarName);
        }
        return envLicensePath;
    }
}
