/*
 * Pairs a logical file name in a backup with a file path.
 */
package org.flywaydb.provisioner.backup.config.sqlserver;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

public record SqlServerBackupFile(String logicalName, String filePath) {
    /**
     * Throws a configuration error when either part is null; empty strings still pass.
     */
    void validate() {
        if(logicalName == null || filePath == null) {
            throw new FlywayException("Both logicalName and filePath must be set for each file entry", CoreErrorCode.CONFIGURATION);
        }
    }
}
