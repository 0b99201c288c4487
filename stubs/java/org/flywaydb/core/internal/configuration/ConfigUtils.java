/* Stand-in for the host program's API: configuration helpers. */
package org.flywaydb.core.internal.configuration;

import java.nio.file.Path;
import org.flywaydb.core.api.configuration.Configuration;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    /** A relative name resolved against the working directory when one is set; otherwise unchanged. */
    public static String getFilenameWithWorkingDirectory(String filename, Configuration configuration) {
        if (filename == null || configuration.getWorkingDirectory() == null || Path.of(filename).isAbsolute()) {
            return filename;
        }
        return Path.of(configuration.getWorkingDirectory()).resolve(filename).toString();
    }
}
