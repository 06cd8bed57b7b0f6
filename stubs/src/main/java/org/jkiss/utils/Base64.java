// Stand-in for the host platform: Base64 encoding helper.
package org.jkiss.utils;

public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
