/*
 * Checks for null or zero-length text; whitespace counts as content.
 */
package com.mg.usercentersdk.util.mix;

public class StringUtil {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
