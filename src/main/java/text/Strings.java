/*
 * Small string helpers.
 */
package text;

public final class Strings {
    // Puts the value between prefix and suffix, for example 404 -> "Request unavailable (404)".
    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
