/*
 * Groups Oracle comparison settings: filter and ignore-rules file paths, an edition string, and
 * nested option and data models, with Lombok-generated accessors, equality and builders.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class OracleOptionsModel {

    private String filterFile;
    private String ignoreRulesFile;
    private String edition;

    /**
     * Through the no-args constructor, both nested models start as empty instances rather than
     * null.
     */
    private OracleOptions options = new OracleOptions();
    private OracleDataModel data = new OracleDataModel();
}
