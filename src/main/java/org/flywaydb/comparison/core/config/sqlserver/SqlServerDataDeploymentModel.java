/*
 * Lombok bean of eight data-deployment flags; every flag defaults to false except
 * disableDdlTriggers, which starts as true.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqlServerDataDeploymentModel {
    /**
     * This is the only flag that is on by default, and as a boxed Boolean a setter can still clear
     * it to null.
     */
    private Boolean disableDdlTriggers = true;
    private Boolean disableDmlTriggers = false;
    private Boolean disableForeignKeys = false;
    private Boolean dontIncludeCommentsInScript = false;
    private Boolean dropPrimaryKeysIndexesAndUniqueConstraints = false;
    private Boolean reseedIdentityColumns = false;
    private Boolean skipIntegrityChecksForForeignKeys = false;
    private Boolean transportClrDataTypesAsBinary = false;
}
