/*
 * Holds Oracle data-comparison switches as boxed Boolean flags plus a time-zone string, with
 * Lombok generating accessors, equality, constructors and builders.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for Oracle data comparison options.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class OracleDataComparisonModel {
    /**
     * Boxed Booleans can also hold null, for example through a setter or the all-args constructor.
     */
    private Boolean checkTablesForData = false;
    private Boolean includeViews = false;
    private Boolean trimTrailingSpaces = false;
    private Boolean ignoreControlCharacters = false;
    private Boolean ignoreWhiteSpace = false;
    /**
     * The only flag initialised to true.
     */
    private Boolean includeSourceTables = true;
    private Boolean ignoreDateTypeDifferences = false;
    private String databaseTimeZone = "";
}
