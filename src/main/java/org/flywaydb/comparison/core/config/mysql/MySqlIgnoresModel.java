package org.flywaydb.comparison.core.config.mysql;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MySQL ignore options for Redgate Compare.
 */
@Data
@NoArgsConstructor
public class MySqlIgnoresModel {
    /**
     * Stored as the string "off", not a boolean.
     */
    private String ignoreNewlinesInTextObjects = "off";
}
