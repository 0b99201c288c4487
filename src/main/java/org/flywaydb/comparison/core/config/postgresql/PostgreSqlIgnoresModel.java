/*
 * Lombok data bean with one string setting, which starts as "off".
 */
package org.flywaydb.comparison.core.config.postgresql;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostgreSqlIgnoresModel {
    private String ignoreNewlinesInTextObjects = "off";
}
