/*
 * Bundles the backup file path and version with the Oracle import options.
 */
package org.flywaydb.provisioner.backup.config.oracle;

public record OracleBackupRestorerSettings(String backupFilePath, String backupVersion, OracleConfig oracle) {
}
