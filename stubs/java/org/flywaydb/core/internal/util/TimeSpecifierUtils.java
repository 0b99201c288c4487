/* Stand-in for the host program's API: parses durations such as "30", "10s", "5m", "2h" or "1d". */
package org.flywaydb.core.internal.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeSpecifierUtils {
    private static final Pattern TIME = Pattern.compile("(\\d+)\\s*(s|m|h|d)?");

    private TimeSpecifierUtils() {
    }

    /** The duration in seconds, or null for null or unparsable text. A bare number means seconds. */
    public static Long tryParseToSeconds(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = TIME.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return null;
        }
        try {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2) == null ? "s" : matcher.group(2);
            return switch (unit) {
                case "m" -> value * 60;
                case "h" -> value * 3600;
                case "d" -> value * 86400;
                default -> value;
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
