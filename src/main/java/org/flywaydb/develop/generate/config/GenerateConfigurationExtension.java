/*
 * Holds the generate command's options under the "generate" namespace as a bean whose fields are
 * filled through Lombok setters. Several getters derive their values instead of returning a field.
 * The timestamp option is overridden by the addTimestamp flag. The requested script types default
 * to versioned, and forbidden combinations are rejected. The change set is built from the
 * configured ids and a stored input stream. validate checks any filename overrides against the
 * prefixes set in the core, baseline and undo configuration, and the static parameter list gives
 * the documented option names with their descriptions.
 */
package org.flywaydb.develop.generate.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.migration.baseline.BaselineMigrationConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.internal.resource.ResourceName;
import org.flywaydb.core.internal.resource.ResourceNameParser;
import org.flywaydb.develop.configuration.ChangeSet;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

@Getter
@Setter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@SuppressWarnings("unused")
public class GenerateConfigurationExtension implements ConfigurationExtension {
    //Change Control File
    private String artifactFilename;
    /**
     * Per the parameter text, this must name either the source or the target of the diff.
     */
    private String target;

    /* Output File Control */
    private Collection<String> changes;
    /**
     * May stay null, in which case getTypesSet falls back to a versioned script alone.
     */
    private Collection<MigrationScriptType> types;
    private String description;
    private String version;
    private String location;

    //Filename overrides
    private String baselineFilename;
    private String versionedFilename;
    private String undoFilename;

    /**
     * Read through getTimestamp, which lets addTimestamp override this value.
     */
    private IncludeTimestampOption timestamp = IncludeTimestampOption.AUTO;
    /**
     * When true, getTimestamp reports ALWAYS whatever timestamp holds.
     */
    private boolean addTimestamp;

    /**
     * Empty by default, which makes GenerateChangeSet use the desktop configuration's repeatable
     * types instead.
     */
    private Collection<String> repeatableObjectTypes = Collections.emptyList();

    private boolean force;
    /**
     * IncrementType.getIncrementIndex turns this into an index; with PATCH it is the last
     * component.
     */
    private IncrementType increment = IncrementType.PATCH;

    private boolean usePlaceholders;

    /**
     * Excluded from JSON and given no getter; within this class only getChangeSet passes it on.
     */
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    private final InputStream stdIn;

    /**
     * Binds standard input; the package-private constructor that Lombok generates for the final
     * field lets other code supply a different stream.
     */
    public GenerateConfigurationExtension() {
        this(System.in);
    }

    /**
     * Example: addTimestamp true with timestamp NEVER still yields ALWAYS, while addTimestamp
     * false returns the stored option, which is AUTO by default.
     */
    public IncludeTimestampOption getTimestamp() {
        return addTimestamp ? IncludeTimestampOption.ALWAYS : timestamp;
    }
    /**
     * @return A namespace to fully qualify this plugin's configuration options.
     */
    @Override
    public String getNamespace() {
        return "generate";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        // Maps no environment variable to a parameter for this namespace.
        return null;
    }

    @JsonIgnore
    public Collection<MigrationScriptType> getTypesSet() {
        // Unset types mean a versioned script only.
        if (types == null) {
            return Set.of(MigrationScriptType.VERSIONED);
        }

        // Set.copyOf drops duplicates, so listing versioned twice is accepted, and it throws a
        // NullPointerException on a null element.
        final Set<MigrationScriptType> result = Set.copyOf(types);

        // Undo together with versioned is allowed; only baseline paired with undo or with
        // versioned is rejected, and the undo pairing is checked first.
        if (result.contains(MigrationScriptType.UNDO) && result.contains(MigrationScriptType.BASELINE)) {
            throw new FlywayException("Cannot generate an undo script for a baseline migration");
        }

        if (result.contains(MigrationScriptType.BASELINE) && result.contains(MigrationScriptType.VERSIONED)) {
            throw new FlywayException("Cannot generate a baseline and versioned migration of the same difference in the same generate action");
        }

        return result;
    }

    /**
     * Null overrides are skipped, and the first invalid or wrongly prefixed name throws a
     * FlywayException, so later filenames are not checked.
     */
    public void validate(final Configuration config) {
        // validate the filenames
        final ResourceNameParser parser = new ResourceNameParser(config);
        if (baselineFilename != null) {
            // Only the last path element is parsed, so a full path such as 'sql/V2__add_table.sql'
            // is checked as 'V2__add_table.sql'.
            final ResourceName result = parser.parse(Path.of(baselineFilename).getFileName().toString());
            if (!result.isValid()) {
                throw new FlywayException("Invalid baseline filename: " + result.getValidityMessage());
            }
            // The baseline prefix comes from the registered baseline plugin, not from the core
            // configuration.
            final BaselineMigrationConfigurationExtension baseline = config.getPluginRegister()
                    .getPlugin(BaselineMigrationConfigurationExtension.class);
            if (!baseline.getBaselineMigrationPrefix().equals(result.getPrefix())) {
                throw new FlywayException("Invalid prefix for baseline filename: " + result.getPrefix());
            }
        }

        if (versionedFilename != null) {
            final ResourceName result = parser.parse(Path.of(versionedFilename).getFileName().toString());
            if (!result.isValid()) {
                throw new FlywayException("Invalid versioned filename: " + result.getValidityMessage());
            }
            // Versioned filenames are compared against the core SQL migration prefix.
            if (!config.getSqlMigrationPrefix().equals(result.getPrefix())) {
                throw new FlywayException("Invalid prefix for versioned filename: " + result.getPrefix());
            }
        }

        if (undoFilename != null) {
            final ResourceName result = parser.parse(Path.of(undoFilename).getFileName().toString());
            if (!result.isValid()) {
                throw new FlywayException("Invalid undo filename: " + result.getValidityMessage());
            }
            // The undo prefix is read from the registered undo plugin.
            final UndoConfigurationExtension undo = config.getPluginRegister()
                    .getPlugin(UndoConfigurationExtension.class);
            if (!undo.getUndoSqlMigrationPrefix().equals(result.getPrefix())) {
                throw new FlywayException("Invalid prefix for undo filename: " + result.getPrefix());
            }
        }
    }

    @JsonIgnore
    ChangeSet getChangeSet() {
        return ChangeSet.fromConfigValue(changes, stdIn);
    }

    /**
     * Lists the documented generate options by their full 'generate.' names, each with descriptive
     * text and false as the third argument.
     */
    public static List<ConfigurationParameter> getConfigurationParameters() {
        return List.of(
                new ConfigurationParameter("generate.changes",
                        """
                        A comma separated list of change ids. If unspecified, all changes will be used.
                        May specify - to read changes from stdin""", false),
                new ConfigurationParameter("generate.types",
                        "Comma separated list of types of script to generate.\n"
                                + "Valid values: versioned|undo|baseline "
                                + "Default: versioned",
                        false),
                new ConfigurationParameter("generate.version",
                        "The version part of the migration name.\n"
                                + "If unspecified this will be calculated to either the next migration version if a "
                                + "versioned migration is specified, or the current version otherwise",
                        false),
                new ConfigurationParameter("generate.description",
                        "The description part of the migration name", false),
                new ConfigurationParameter("generate.baselineFilename",
                        "The filename (or full path) to use for the generated baseline migration. "
                                + "Mutually exclusive with description & version", false),
                new ConfigurationParameter("generate.versionedFilename",
                        "The filename (or full path) to use for the generated versioned migration. "
                                + "Mutually exclusive with description & version", false),
                new ConfigurationParameter("generate.undoFilename",
                        "The filename (or full path) to use for the generated undo migration. "
                                + "Mutually exclusive with description & version", false),
                new ConfigurationParameter("generate.location",
                        "The location to generate the migration to", false),
                new ConfigurationParameter("generate.artifactFilename",
                        "The location of the diff artifact to apply to the target.\n"
                                + "Defaults: diff.artifactFilename, %temp%/flyway.artifact.diff",
                        false),
                new ConfigurationParameter("generate.force",
                        "If the migration script already exists, overwrite it. "
                                + "Default: false",
                        false),
                new ConfigurationParameter("generate.timestamp",
                        "Add a timestamp to the calculated version if one is not already present.\n"
                                + "Valid values: always|auto|never Default: auto",
                        false),
                new ConfigurationParameter("generate.target",
                        "Set the direction of script generation by stating the target to use. "
                                + "Must equal one of source or target from flyway diff.\n"
                                + "Defaults: diff.target if specified, otherwise the target of the artifact.",
                        false),
                new ConfigurationParameter("generate.usePlaceholders",
                        "If true, placeholders will be automatically inserted into the generated migration script.\n"
                                + "Default: false",
                        false));
    }
}
