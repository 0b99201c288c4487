/*
 * Holds the diffText options bound under the "diffText" namespace, and turns the changes value
 * into a ChangeSet using a standard-input stream.
 */
package org.flywaydb.develop.difftext;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.develop.configuration.ChangeSet;

public class DiffTextConfigurationExtension implements ConfigurationExtension {
    @Setter
    @Getter
    private String artifactFilename;

    @Setter
    @Getter
    private Collection<String> changes;

    /**
     * Left out of JSON serialization; the package-private constructor lets another stream replace
     * System.in.
     */
    @JsonIgnore private final InputStream stdIn;


    public DiffTextConfigurationExtension() {
        this(System.in);
    }

    DiffTextConfigurationExtension(InputStream stdIn) {
        this.stdIn = stdIn;
    }

    @Override
    public String getNamespace() { return "diffText"; }

    /**
     * Returns null for every variable, so no environment variable feeds these options.
     */
    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    /**
     * Built fresh on each call from the current changes value and stdIn; per the parameter text, a
     * value of - means ids are read from that stream.
     */
    @JsonIgnore
    ChangeSet getChangeSet() {
        return ChangeSet.fromConfigValue(changes, stdIn);
    }

    static List<ConfigurationParameter> getConfigurationParameters() {
        return List.of(
                new ConfigurationParameter("diffText.changes",
                        "A comma seperated list of change ids. If unspecified, all changes will be used.\n" +
                                "May specify - to read changes from stdin", false),
                new ConfigurationParameter("diffText.artifactFilename",
                        "The location of the diff artifact to apply to the target.\n" +
                        "Defaults: diff.artifactFilename, %temp%/flyway.artifact.diff", false)
        );
    }
}
