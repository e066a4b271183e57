/*
 * Casts text to numbers without throwing: text that is no number gives 0.
 */
package com.lanvenex.video.util.value;

public class ValueCastUtil {
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
