/*
 * Whether a product runs as a server or a desktop application.
 */
package com.renritor.lm.api;

public enum LMProductType {
    SERVER,
    DESKTOP
}
