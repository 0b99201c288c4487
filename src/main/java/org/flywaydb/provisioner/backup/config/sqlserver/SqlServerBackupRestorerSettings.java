/*
 * Bundles the backup file path and version with the SQL Server options.
 */
package org.flywaydb.provisioner.backup.config.sqlserver;

public record SqlServerBackupRestorerSettings(String backupFilePath, String backupVersion, SqlServerConfig sqlServer) { }
