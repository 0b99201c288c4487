/*
 * Stand-in for the host program's API: a plug-in whose bean properties the host fills from the
 * settings of its namespace ("" root keys of [flyway], "x" the table [flyway.x], "\x" the root
 * table [x], null not bound at top level).
 */
package org.flywaydb.core.extensibility;

public interface ConfigurationExtension extends Plugin {
    String getNamespace();

    String getConfigurationParameterFromEnvironmentVariable(String environmentVariable);
}
