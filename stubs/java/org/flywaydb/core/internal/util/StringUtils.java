/* Stand-in for the host program's API: string helpers. */
package org.flywaydb.core.internal.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** False for null, empty or blank text. */
    public static boolean hasText(String text) {
        return text != null && !text.isBlank();
    }

    public static String rightPad(String text, int length, char padChar) {
        StringBuilder builder = new StringBuilder(text == null ? "" : text);
        while (builder.length() < length) {
            builder.append(padChar);
        }
        return builder.toString();
    }
}
