package com.renritor.lm.api;

/**
 * Kind of license.
 */
public enum LMLicenseType {
    // Regular purchased license
    STANDARD,
    // Time-limited evaluation license
    TRIAL,
    // Early Access Program license
    EAP,
    // License granted by a marketplace deployment
    MARKETPLACE
}
