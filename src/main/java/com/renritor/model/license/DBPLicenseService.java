/*
 * Declares the licensing operations a licensed application exposes: reading, importing,
 * validating, refreshing and deleting product licenses, plus product, subscription and release
 * details. The command-line handlers and the license initializer obtain an implementation from the
 * application and call it directly.
 */
package com.renritor.model.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMReleaseInfo;
import com.renritor.lm.api.LMSubscription;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * License Service
 */
public interface DBPLicenseService {

    /**
     * May return null when there is no active license; the license initializer treats null as "no
     * valid license" and then looks for licenses pending activation.
     */
    @Nullable
    LMLicense getActiveProductLicense(boolean force) throws LMException;

    /**
     * Annotated never to return null, so the list command checks only the array length.
     */
    @NotNull
    LMLicense[] getAllProductLicenses() throws LMException;

    @Nullable
    LMLicense importProductLicense(@NotNull String encodedLicense) throws LMException;

    boolean invalidateActiveLicense(boolean force) throws LMException;

    void validateLicense(@Nullable LMLicense license) throws LMException;

    String getLicenseStatus(@Nullable LMLicense license) throws LMException;

    @NotNull
    LMProduct getActiveProduct() throws LMException;

    @Nullable
    LMSubscription getSubscriptionInfo(@NotNull LMLicense license) throws LMException;

    @Nullable
    LMReleaseInfo getReleaseInfo(@NotNull LMLicense license);

    void deleteLicense(@NotNull LMLicense license) throws LMException;

    /**
     * Deletes by identifier; the delete-license command passes its raw argument here.
     */
    void deleteLicense(@NotNull String licenseId) throws LMException;

    @Nullable
    LMLicense refreshProductLicense(@NotNull LMLicense license) throws LMException;

    @Nullable
    String getActiveEncodedLicense() throws LMException;


}
