/*
 * Wraps the MySQL options, which start as a new MySqlOptions for each instance.
 */
package org.flywaydb.comparison.core.config.mysql;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MySQL settings under redgateCompare.mysql.
 */
@Data
@NoArgsConstructor
public class MySqlOptionsModel {
    /**
     * Starts non-null after no-args construction.
     */
    private MySqlOptions options = new MySqlOptions();
}
