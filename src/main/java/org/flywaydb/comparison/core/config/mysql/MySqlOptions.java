package org.flywaydb.comparison.core.config.mysql;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MySQL Options for Redgate Compare.
 */
@Data
@NoArgsConstructor
public class MySqlOptions {
    /**
     * Starts as a new default object, so reading nested ignores needs no null check.
     */
    private MySqlIgnoresModel ignores = new MySqlIgnoresModel();
}
