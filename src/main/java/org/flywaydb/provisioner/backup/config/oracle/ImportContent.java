/*
 * Choices passed as the CONTENT value to the impdp and expdp commands.
 */
package org.flywaydb.provisioner.backup.config.oracle;

public enum ImportContent {
    ALL,
    DATA_ONLY,
    METADATA_ONLY
}
