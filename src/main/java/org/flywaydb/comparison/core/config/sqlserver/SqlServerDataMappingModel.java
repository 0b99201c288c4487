/*
 * Holds two mapping switches for SQL Server data: timestamp columns start excluded, and object
 * definitions start case-sensitive.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqlServerDataMappingModel {
    private Boolean includeTimestampColumns = false;
    private Boolean useCaseSensitiveObjectDefinition = true;
}
