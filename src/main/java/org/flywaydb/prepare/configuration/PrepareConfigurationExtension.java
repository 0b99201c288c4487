/*
 * Holds the prepare.* settings read from configuration and describes them for help output. The
 * command extension fetches this object from the plugin register. It reads source for strategy
 * selection and abortOnWarningSeverity for the warning check, while the other settings are exposed
 * through getters. getChangeSet combines the changes list with the stream given at construction.
 * That stream defaults to standard input, so "-" can read change ids from it.
 */
package org.flywaydb.prepare.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.develop.configuration.ChangeSet;

/**
 * Package-private constructor lets code in this package supply an input stream other than
 * System.in.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
public class PrepareConfigurationExtension implements ConfigurationExtension {
    private static final String NAMESPACE = "prepare";
    private String source;
    private String target;
    private String artifactFilename;
    /**
     * The default NONE means warnings never abort a run unless a threshold is configured.
     */
    private AbortOnWarningSeverity abortOnWarningSeverity = AbortOnWarningSeverity.NONE;
    private Collection<String> changes;
    private boolean force;
    /**
     * Excluded from serialization and given no getter; only getChangeSet reads it.
     */
    @JsonIgnore @Getter(AccessLevel.NONE) private final InputStream stdIn;

    public PrepareConfigurationExtension() {
        this(System.in);
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    @JsonIgnore
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        // Returns null for every variable, so no prepare setting is taken from environment
        // variables through this hook.
        return null;
    }

    @JsonIgnore
    public ChangeSet getChangeSet() {
        // Parsing is delegated to ChangeSet on each call, with the held stream available for the
        // "-" case described in the help text.
        return ChangeSet.fromConfigValue(this.changes, this.stdIn);
    }

    /**
     * The abortOnWarningSeverity description builds its list of valid values from the enum's
     * display values, so adding a level updates the help text as well.
     */
    public static List<ConfigurationParameter> getConfigurationParameters() {
        return List.of(
            new ConfigurationParameter(NAMESPACE + ".source", "The source to use for the prepare operation. Valid values:" + "\n" +
                " - <<env>> - uses the environment named <<env>>" + "\n" +
                " - schemaModel - the schema model folder referenced by <<schemaModelLocation>>" + "\n" +
                " - migrations - the migrations stored in <<locations>>" + "\n", false),
            new ConfigurationParameter(NAMESPACE + ".target", "The target environment to use for the prepare operation.", false),
            new ConfigurationParameter(
                NAMESPACE + ".changes",
                "A comma separated list of change ids. If unspecified, all changes will be used." + System.lineSeparator() +
                    "May specify `-` to read changes from stdin", false),
            new ConfigurationParameter(NAMESPACE + ".artifactFilename", "The location of the diff artifact to use for generating a deployment script." + System.lineSeparator() +
                "Defaults: diff.artifactFilename, %temp%/flyway.artifact.diff", false),
            new ConfigurationParameter(
                NAMESPACE + ".abortOnWarningSeverity",
                "Will cause an error to be returned if any warnings of configured severity are raised when generating the deployment script." + System.lineSeparator() +
                    "The deployment script will still be generated." + System.lineSeparator() +
                    "Valid values are: " + Arrays.stream(AbortOnWarningSeverity.values()).map(AbortOnWarningSeverity::getValue).collect(Collectors.joining(", ")) + System.lineSeparator() +
                    "Defaults to `None`.", false),
            new ConfigurationParameter(NAMESPACE + ".force", "If the deployment script already exists, overwrite it. Defaults to `false`.", false)
        );
    }
}
