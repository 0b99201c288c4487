/*
 * Finds the Oracle comparison engine binary, either under the library directory or under a home
 * directory taken from an environment variable. It checks that the file exists before returning
 * it.
 */
package org.flywaydb.comparison.engines;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.util.ClassUtils;
import org.flywaydb.core.internal.util.OsUtils;

@NoArgsConstructor
class OracleCommandLineLocator implements CommandLineLocator {

    @Override
    public Path getCompareCommandLine() {
        // Default location: <lib dir>/flyway-comparison/oracle.
        Path compareHome = Path.of(ClassUtils.getLibDir(CommandLineLocator.class), "flyway-comparison", "oracle");
        // FLYWAY_COMPARE_HOME, when set, replaces the default; for example, /opt/cmp gives
        // /opt/cmp/oracle.
        if (System.getenv("FLYWAY_COMPARE_HOME") != null) {
            // This path doesn't include the database type
            compareHome = Path.of(System.getenv("FLYWAY_COMPARE_HOME"), "oracle");
        }
        // Only Windows gets the .exe suffix; the path is resolved again on every call.
        Path path = compareHome.resolve("flyway-comparison-oracle" + (OsUtils.isWindows() ? ".exe" : ""));
        if (!Files.exists(path)) {
            // Fails early with a dedicated error code instead of letting the process launch fail.
            throw new FlywayException("Could not find comparison engine: " + path, CompareErrorCode.COMPARISON_BINARY_MISSING);
        }
        return path;
    }
}
