/*
 * Outermost level of the data, options, comparison nesting for Oracle settings.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for Oracle data configuration.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class OracleDataModel {
    /**
     * Non-null after the no-args constructor, so getOptions() can be chained.
     */
    private OracleDataOptionsModel options = new OracleDataOptionsModel();
}
