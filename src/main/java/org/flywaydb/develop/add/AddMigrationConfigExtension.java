/*
 * Holds the settings of the add command under the add namespace and publishes their help text.
 * Lombok generates the getters and setters. Fields without an initialiser start as null or false,
 * so description, version and location stay unset until configured, and nameOnly and force are
 * off.
 */
package org.flywaydb.develop.add;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.develop.generate.config.IncludeTimestampOption;
import org.flywaydb.develop.generate.config.IncrementType;
import org.flywaydb.develop.generate.config.MigrationScriptType;

/**
 * Options under the "add" namespace. Type, timestamp and increment default as in the generate
 * options.
 */
@Getter
@Setter
public class AddMigrationConfigExtension implements ConfigurationExtension {
    /**
     * Versioned unless add.type is given, matching the default stated in the add.type help.
     */
    private MigrationScriptType type = MigrationScriptType.VERSIONED;
    private String description;
    private String version;
    private String location;
    /**
     * Primitive, so it is false rather than null when add.nameOnly is absent.
     */
    private boolean nameOnly;
    private boolean force;
    private IncludeTimestampOption timestamp = IncludeTimestampOption.AUTO;
    private IncrementType increment = IncrementType.PATCH;

    /**
     * Namespace for these settings; every parameter name in getConfigurationParameters starts with
     * it.
     */
    @Override
    public String getNamespace() {
        return "add";
    }

    /**
     * No environment variable maps to any add setting, so every lookup answers null.
     */
    @Override
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        return null;
    }

    /**
     * Help text for the add options, keyed by their namespaced names.
     */
    public static List<ConfigurationParameter> getConfigurationParameters() {
        // The help strings repeat the field defaults (versioned, auto, patch, false), so changing
        // a default means changing its text as well. Every entry passes false as its last
        // argument.
        return List.of(
                new ConfigurationParameter("add.type",
                        "The type of migration script to create.\n"
                                + "Valid values: versioned|undo|baseline|repeatable Default: versioned", false),
                new ConfigurationParameter("add.description",
                        "The description part of the migration name. Required for repeatable migrations", false),
                new ConfigurationParameter("add.version",
                        "The version part of the migration name.\n"
                                + "If unspecified this will be calculated from the latest migration version", false),
                new ConfigurationParameter("add.location",
                        "The location to create the migration in. Defaults to the first filesystem location", false),
                new ConfigurationParameter("add.nameOnly",
                        "Only print the name of the migration script, without creating it. Default: false", false),
                new ConfigurationParameter("add.force",
                        "If the migration script already exists, overwrite it. Default: false", false),
                new ConfigurationParameter("add.timestamp",
                        "Add a timestamp to the calculated version if one is not already present.\n"
                                + "Valid values: always|auto|never Default: auto", false),
                new ConfigurationParameter("add.increment",
                        "The part of the version to increment.\n"
                                + "Valid values: major|minor|patch Default: patch", false));
    }
}
