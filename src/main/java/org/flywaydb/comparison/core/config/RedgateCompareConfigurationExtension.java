/*
 * Holds Redgate Compare settings as a Flyway configuration extension, with Lombok generating
 * accessors, equals, hashCode and toString, and the no-argument constructor leaving every field at
 * its initial value.
 */
package org.flywaydb.comparison.core.config;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.config.mysql.MySqlOptionsModel;
import org.flywaydb.comparison.core.config.oracle.OracleOptionsModel;
import org.flywaydb.comparison.core.config.postgresql.PostgreSqlOptionsModel;
import org.flywaydb.comparison.core.config.sqlserver.SqlServerOptionsModel;
import org.flywaydb.core.extensibility.ConfigurationExtension;

/**
 * Configuration Extension for Redgate Compare.
 */
@Data
@NoArgsConstructor
public class RedgateCompareConfigurationExtension implements ConfigurationExtension {
    private String filterFile;
    private String schemaModelFormat;
    /**
     * Starts as an empty immutable list, so callers never see null here but must replace the list
     * rather than add to it; schemaMapping has no default and stays null until set.
     */
    private List<StaticDataTableModel> staticDataTables = List.of();
    private Map<String, String> schemaMapping;
    /**
     * Each dialect's options object is created eagerly, so its getter returns a usable default
     * unless a setter passes null.
     */
    private SqlServerOptionsModel sqlserver = new SqlServerOptionsModel();
    private MySqlOptionsModel mysql = new MySqlOptionsModel();
    private PostgreSqlOptionsModel postgresql = new PostgreSqlOptionsModel();
    private OracleOptionsModel oracle = new OracleOptionsModel();

    @Override
    public String getNamespace() {
        // The Java escape yields a single leading backslash before redgateCompare.
        return "\\redgateCompare";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // Returns null for every name, so no setting is read from environment variables through
        // this extension.
        return null;
    }

}
