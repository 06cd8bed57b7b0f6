// Stand-in for the host platform: common string and value helpers.
package org.jkiss.utils;

import java.util.Collection;

public class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Returns the value, or an empty string for null.
     */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null is false, a Boolean is taken as is, anything else is parsed from its trimmed text.
     */
    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        return Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * Returns the constant with exactly this name, or the default when the name is empty or unknown.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
