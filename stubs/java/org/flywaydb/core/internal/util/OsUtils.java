/* Stand-in for the host program's API: operating-system checks. */
package org.flywaydb.core.internal.util;

import java.util.Locale;

public final class OsUtils {
    private OsUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
