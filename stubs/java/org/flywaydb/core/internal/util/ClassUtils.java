/* Stand-in for the host program's API: class-location helpers. */
package org.flywaydb.core.internal.util;

import java.nio.file.Files;
import java.nio.file.Path;
import org.flywaydb.core.api.FlywayException;

public final class ClassUtils {
    private ClassUtils() {
    }

    /** The directory holding the jar (or the class directory) the class was loaded from. */
    public static String getLibDir(Class<?> clazz) {
        try {
            Path location = Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (Files.isDirectory(location) ? location : location.getParent()).toString();
        } catch (Exception e) {
            throw new FlywayException("Unable to find the directory of " + clazz.getName(), e);
        }
    }
}
