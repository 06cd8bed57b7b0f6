/*
 * Holds the outcome of one license check: a check status and a license status fixed at
 * construction, plus subscription, release info and the license actually checked. Callers attach
 * those three afterwards through setters, and each stays null until set.
 */
package com.renritor.lm.api.validation;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMReleaseInfo;
import com.renritor.lm.api.LMSubscription;

import org.eclipse.core.runtime.IStatus;

public class LicenseCheckResult {

    /**
     * Eclipse status describing how the check itself went, kept apart from the license's own
     * status.
     */
    private IStatus checkStatus;
    private LMLicenseStatus licenseStatus;

    private LMSubscription subscription;
    private LMReleaseInfo releaseInfo;
    private LMLicense realCheckedLicense;

    /**
     * Neither argument is checked for null, so the getters return whatever was passed here.
     */
    public LicenseCheckResult(IStatus checkStatus, LMLicenseStatus licenseStatus) {
        this.checkStatus = checkStatus;
        this.licenseStatus = licenseStatus;
    }

    public IStatus getCheckStatus() {
        return checkStatus;
    }

    public LMLicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public LMSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(LMSubscription subscription) {
        this.subscription = subscription;
    }

    public LMReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }

    public void setReleaseInfo(LMReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    /**
     * The license that was actually checked: the given one, or its update from the server.
     */
    public LMLicense getRealCheckedLicense() {
        return realCheckedLicense;
    }

    public void setRealCheckedLicense(LMLicense realCheckedLicense) {
        this.realCheckedLicense = realCheckedLicense;
    }
}
