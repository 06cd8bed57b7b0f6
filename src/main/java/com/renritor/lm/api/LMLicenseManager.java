/*
 * Keeps each product's licenses in memory, loading them on first use from the properties store and
 * from an optional custom license file shared by the whole process, and writes imported licenses
 * and subscriptions back to that store. Every license read goes through readLicense, which
 * decrypts with the key provider's decryption key and rejects data issued for another product.
 * Checking is handed to the LMLicenseValidator, which keeps its own results; clearLicenseCache
 * drops both those and the loaded licenses. Each store write reloads the file first and rewrites
 * it whole, so entries of other products survive. Methods touching the caches are synchronized on
 * the manager, while validator checks run outside that lock.
 */
package com.renritor.lm.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.jkiss.dbeaver.Log;

/**
 * Keeps the licenses of products. Imported licenses and subscriptions are stored encrypted, as
 * they were issued, in one properties file (license.PRODUCT.ID and subscription.ID, Base64
 * values), so they last across runs. A custom license file is read besides them.
 */
public class LMLicenseManager {

    private static final Log log = Log.getLog(LMLicenseManager.class);

    private static final String CONFIG_FILE_NAME = "licenses.properties";
    /**
     * Store keys are license.<productId>.<licenseId> and subscription.<licenseId>; subscription
     * keys carry no product id.
     */
    private static final String LICENSE_PREFIX = "license.";
    private static final String SUBSCRIPTION_PREFIX = "subscription.";

    /**
     * Static and volatile, so a path set on any thread is seen by the next load of every manager;
     * lists already cached are not reloaded when it changes.
     */
    private static volatile String licenseCustomPath;

    private final LMEnvironment environment;
    private final LMKeyProvider keyProvider;
    private final LMLicenseValidator validator;
    /**
     * Not final because setConfigPath swaps it.
     */
    private Path configPath;

    // Loaded on first use, by product id
    private final Map<String, List<LMLicense>> licenseCache = new HashMap<>();
    // Subscriptions of the loaded licenses, by license id
    private final Map<String, LMSubscription> subscriptionCache = new HashMap<>();

    /**
     * Only the store path is resolved here; nothing is read until a product's licenses are first
     * asked for.
     */
    public LMLicenseManager(LMEnvironment environment, LMKeyProvider keyProvider, LMLicenseValidator validator, Path rootFolder) {
        this.environment = environment;
        this.keyProvider = keyProvider;
        this.validator = validator;
        this.configPath = rootFolder.resolve(CONFIG_FILE_NAME);
    }

    /**
     * A license file read besides the stored licenses, in every manager of the process.
     */
    public static void setLicenseCustomPath(String path) {
        licenseCustomPath = path;
    }

    public synchronized void setConfigPath(Path configPath) {
        // Clearing makes the next lookup read the new file instead of keeping licenses loaded from
        // the old one.
        this.configPath = configPath;
        clearLicenseCache();
    }

    /**
     * The first license that is neither expired nor pending and passes the validator. Null when
     * there is none to check; when every one checked fails, the first failure is thrown.
     * A client id asks for a fresh check instead of the cached results.
     */
    public LMLicense getValidProductLicense(String clientId, LMProduct product) throws LMValidateException {
        // A non-null client id makes the validator drop all its kept results before any check
        // runs.
        if (clientId != null) {
            validator.clearLicenseCache();
        }
        LMValidateException firstError = null;
        // Iterates over an array copied under the lock, so validation runs without holding it, in
        // load order: stored licenses sorted by key, then the custom file.
        for (LMLicense license : getProductLicenses(product)) {
            // Skipped licenses never count as failures, so when every license is expired or
            // pending the result is null rather than an exception.
            if (license.isExpired() || license.isPendingActivation()) {
                continue;
            }
            try {
                validator.validateLicense(this, clientId, product, license);
                return license;
            } catch (LMValidateException e) {
                log.debug("License " + license.getLicenseId() + " is not valid: " + e.getMessage());
                // Only the first failure is kept: with A failing, B expired and C failing, B is
                // skipped and A's error is thrown.
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        return null;
    }

    public synchronized LMLicense[] getProductLicenses(LMProduct product) {
        // A fresh array, so callers can iterate while an import or delete changes the cached list.
        return getCachedLicenses(product).toArray(new LMLicense[0]);
    }

    /**
     * Reads an encrypted license and stores it, once the validator accepts it.
     */
    public LMLicense importLicense(LMProduct product, String clientId, byte[] licenseData) throws LMException {
        // Reading checks decryption and product id, and validation runs before storing, so a
        // rejected license is neither cached nor written.
        LMLicense license = readLicense(product, licenseData);
        validator.validateLicense(this, clientId, product, license);
        importLicense(product, license, false);
        return license;
    }

    /**
     * Stores the license in place of one with the same id; an expired license only when forced.
     * A license built in memory is kept until the cache is cleared.
     */
    public synchronized void importLicense(LMProduct product, LMLicense license, boolean force) throws LMException {
        if (license.isExpired() && !force) {
            throw new LMException("License " + license.getLicenseId() + " is expired");
        }
        List<LMLicense> licenses = getCachedLicenses(product);
        // Replacing by id means a re-imported license X drops the old X and goes last in the order
        // getValidProductLicense tries.
        licenses.removeIf(l -> l.getLicenseId().equals(license.getLicenseId()));
        licenses.add(license);
        // Writing under the same key overwrites any earlier entry for this id.
        if (license.getEncoded() != null) {
            Properties store = loadStore();
            store.setProperty(getLicenseKey(product, license.getLicenseId()), Base64.getEncoder().encodeToString(license.getEncoded()));
            saveStore(store);
        }
    }

    public LMLicense readStandardLicense(LMProduct product, String licenseText) throws LMException {
        try {
            // The text is Base64 with whitespace ignored; the decoded bytes are then decrypted and
            // checked like any other license.
            return readLicense(product, LMUtils.readEncryptedString(new StringReader(licenseText)));
        } catch (IOException e) {
            throw new LMException("Error reading license text", e);
        }
    }

    public LMSubscription readSubscriptionFromData(LMProduct product, byte[] data) throws LMException {
        // Uses the same product key as licenses; the result is neither cached nor stored here.
        return new LMSubscription(data, getDecryptionKey(product));
    }

    public void validateLicense(String clientId, LMProduct product, LMLicense license) throws LMValidateException {
        validator.validateLicense(this, clientId, product, license);
    }

    /**
     * "ok", unless the last check found the license not valid: then the reason.
     */
    public String getLicenseValidationStatus(LMProduct product, LMLicense license) {
        String message = validator.getLicenseValidationStatusMessage(license);
        // The validator also returns null for a license it has not checked, which gives "ok" too.
        return message == null ? "ok" : message;
    }

    /**
     * Forgets the check results and the loaded licenses, so they are read again.
     */
    public synchronized void clearLicenseCache() {
        // Subscriptions are dropped along with the lists because loadLicenses and
        // updateSubscription are the only places that fill them again.
        validator.clearLicenseCache();
        licenseCache.clear();
        subscriptionCache.clear();
    }

    public void clearLicenseCache(LMLicense license) {
        // Only the validator's result for this id goes; the loaded license and its subscription
        // stay cached, unlike the no-argument form.
        validator.clearLicenseCache(license.getLicenseId());
    }

    public synchronized LMSubscription getSubscriptionInfo(LMLicense license) {
        // Null until this product's licenses have loaded with a stored subscription, or
        // updateSubscription has run for the id.
        return subscriptionCache.get(license.getLicenseId());
    }

    public synchronized void updateSubscription(LMProduct product, LMSubscription subscription) throws LMException {
        // Keyed by the license id inside the subscription data.
        subscriptionCache.put(subscription.getLicenseId(), subscription);
        Properties store = loadStore();
        store.setProperty(SUBSCRIPTION_PREFIX + subscription.getLicenseId(), Base64.getEncoder().encodeToString(subscription.getEncoded()));
        saveStore(store);
    }

    /**
     * Release info found by the validator's check of this license, or null.
     */
    public LMReleaseInfo getReleaseInfo(LMLicense license) {
        // Release info is looked up only once a check result exists for the license.
        return validator.getLicenseValidationStatus(license) == null ? null : validator.getValidationReleaseInfo(license);
    }

    public synchronized void deleteLicense(LMProduct product, LMLicense license) throws LMException {
        // Only the store is edited, so a license from the custom file comes back on the next load.
        getCachedLicenses(product).removeIf(l -> l.getLicenseId().equals(license.getLicenseId()));
        subscriptionCache.remove(license.getLicenseId());
        Properties store = loadStore();
        store.remove(getLicenseKey(product, license.getLicenseId()));
        store.remove(SUBSCRIPTION_PREFIX + license.getLicenseId());
        saveStore(store);
    }

    public LMLicense findImportedLicenseById(LMProduct product, String licenseId) {
        return Arrays.stream(getProductLicenses(product))
            .filter(l -> l.getLicenseId().equals(licenseId))
            .findFirst()
            .orElse(null);
    }

    public LMLicense findTrialLicense(String clientId, LMProduct product) {
        // The first TRIAL license in load order, whether expired or not.
        return Arrays.stream(getProductLicenses(product))
            .filter(l -> l.getLicenseType() == LMLicenseType.TRIAL)
            .findFirst()
            .orElse(null);
    }

    /**
     * Callers hold the manager's lock; the list returned is the cached one itself, so changing it
     * changes the cache.
     */
    private List<LMLicense> getCachedLicenses(LMProduct product) {
        List<LMLicense> licenses = licenseCache.get(product.getId());
        if (licenses == null) {
            licenses = loadLicenses(product);
            licenseCache.put(product.getId(), licenses);
        }
        return licenses;
    }

    /**
     * Stored licenses and their subscriptions, then the custom license file. One that can't be
     * read is logged and left out.
     */
    private List<LMLicense> loadLicenses(LMProduct product) {
        List<LMLicense> licenses = new ArrayList<>();
        Properties store;
        try {
            store = loadStore();
        } catch (LMException e) {
            log.error("Error reading stored licenses", e);
            // An unreadable store counts as empty, so the custom file can still supply a license.
            store = new Properties();
        }
        // The TreeSet sorts the keys, fixing the load order; e.g. license.db.A loads before
        // license.db.B.
        for (String name : new TreeSet<>(store.stringPropertyNames())) {
            // The trailing dot keeps product "db" from matching keys of product "db2".
            if (name.startsWith(LICENSE_PREFIX + product.getId() + ".")) {
                try {
                    LMLicense license = readLicense(product, Base64.getDecoder().decode(store.getProperty(name)));
                    licenses.add(license);
                    // A subscription is read only for a license that loaded, so a subscription
                    // entry with no readable license is ignored.
                    String subscription = store.getProperty(SUBSCRIPTION_PREFIX + license.getLicenseId());
                    if (subscription != null) {
                        subscriptionCache.put(license.getLicenseId(), readSubscriptionFromData(product, Base64.getDecoder().decode(subscription)));
                    }
                } catch (Exception e) {
                    // Any failure, bad Base64 included, drops only this entry and the loop goes
                    // on.
                    log.warn("Can't read stored license " + name + ": " + e.getMessage());
                }
            }
        }
        // Copied once, so a concurrent setLicenseCustomPath can't change it between the check and
        // the read.
        String customPath = licenseCustomPath;
        if (customPath != null && !customPath.isEmpty()) {
            try (Reader reader = Files.newBufferedReader(Path.of(customPath))) {
                LMLicense license = readLicense(product, LMUtils.readEncryptedString(reader));
                // A stored license with the same id wins over the file's copy.
                if (licenses.stream().noneMatch(l -> l.getLicenseId().equals(license.getLicenseId()))) {
                    licenses.add(license);
                }
            } catch (Exception e) {
                // A missing file, bad text, a wrong product or an undecryptable license is logged
                // and left out.
                log.warn("Can't read license file " + customPath + ": " + e.getMessage());
            }
        }
        return licenses;
    }

    private LMLicense readLicense(LMProduct product, byte[] licenseData) throws LMException {
        LMLicense license = new LMLicense(licenseData, getDecryptionKey(product));
        // Decrypting alone is not enough: the product id inside the data must equal this product's
        // id exactly.
        if (!product.getId().equals(license.getProductId())) {
            throw new LMException("License " + license.getLicenseId() + " is for product '" + license.getProductId() + "', not '" + product.getId() + "'");
        }
        return license;
    }

    private Key getDecryptionKey(LMProduct product) throws LMException {
        Key key = keyProvider.getDecryptionKey(product);
        if (key == null) {
            throw new LMException("No public key found for product '" + product.getId() + "'");
        }
        return key;
    }

    private static String getLicenseKey(LMProduct product, String licenseId) {
        // E.g. product "db" and license "L1" give "license.db.L1".
        return LICENSE_PREFIX + product.getId() + "." + licenseId;
    }

    private Properties loadStore() throws LMException {
        Properties store = new Properties();
        // A missing file gives an empty store, so the first import creates it.
        if (Files.exists(configPath)) {
            try (InputStream in = Files.newInputStream(configPath)) {
                store.load(in);
            } catch (IOException e) {
                throw new LMException("Error reading license store " + configPath, e);
            }
        }
        return store;
    }

    private void saveStore(Properties store) throws LMException {
        try {
            // toAbsolutePath gives a parent directory even for a bare file name, whose own parent
            // is null.
            Files.createDirectories(configPath.toAbsolutePath().getParent());
            // Truncates the file and writes every property given, so the caller must pass the full
            // store.
            try (OutputStream out = Files.newOutputStream(configPath)) {
                store.store(out, "Imported licenses");
            }
        } catch (IOException e) {
            throw new LMException("Error writing license store " + configPath, e);
        }
    }
}
