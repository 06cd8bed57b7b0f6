/*
 * Declares named feature markers for the trial-expired popup and for joining the early-access
 * program.
 */
package com.renritor.model.license;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

/**
 * Licensing features.
 */
public interface LicensingFeatures {
    DBRFeature TRIAL_EXPIRED_POPUP_SHOWN = new DBRFeature("TRIAL_EXPIRED_POPUP_SHOWN");
    DBRFeature EAP_JOINED = new DBRFeature("EAP_JOINED");

}
