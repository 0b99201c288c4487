/*
 * Finds the SQL Server comparison engine executable. It looks by default under
 * flyway-comparison/sqlserver in the library directory, or under the sqlserver subfolder of
 * FLYWAY_COMPARE_HOME when that variable is set. If the file is absent, it fails with the
 * missing-binary error code.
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
class SqlServerCommandLineLocator implements CommandLineLocator {
    @Override
    public Path getCompareCommandLine() {
        Path compareHome = Path.of(ClassUtils.getLibDir(CommandLineLocator.class), "flyway-comparison", "sqlserver");
        if (System.getenv("FLYWAY_COMPARE_HOME") != null){
            compareHome = Path.of(System.getenv("FLYWAY_COMPARE_HOME"), "sqlserver");
        }
        // On Windows the file name gets an .exe suffix; elsewhere the bare name is used.
        Path path = compareHome.resolve("flyway-comparison-sqlserver" + (OsUtils.isWindows() ? ".exe" : ""));
        if (!Files.exists(path)) {
            throw new FlywayException("Could not find comparison engine: " + path, CompareErrorCode.COMPARISON_BINARY_MISSING);
        }
        return path;
    }
}
