/*
 * Middle level of the nesting, holding the comparison flags.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for Oracle data options.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class OracleDataOptionsModel {
    /**
     * Non-null after the no-args constructor, so getComparison() returns default flags.
     */
    private OracleDataComparisonModel comparison = new OracleDataComparisonModel();
}
