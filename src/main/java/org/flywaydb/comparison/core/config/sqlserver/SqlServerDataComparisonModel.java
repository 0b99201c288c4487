/*
 * Lombok bean of six data-comparison flags, each a boxed Boolean that defaults to false.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqlServerDataComparisonModel {
    /**
     * Because these are Boolean wrappers, Lombok generates getX rather than isX accessors, and
     * callers that unbox them must handle null.
     */
    private Boolean compressTemporaryFiles = false;
    private Boolean forceBinaryCollation = false;
    private Boolean treatEmptyStringAsNull = false;
    private Boolean trimTrailingWhiteSpace = false;
    private Boolean useChecksumComparison = false;
    private Boolean useMaxPrecisionForFloatComparison = false;
}
