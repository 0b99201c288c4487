/*
 * Holds the settings of the generate command as a configuration extension under the generate
 * namespace. The setters fill these settings and plain getters read them back. The script type
 * defaults to versioned, and every other field starts unset. The package-private getChangeSet
 * turns the raw changes list into a ChangeSet, reading it from standard input when the list is a
 * single dash. Jackson skips getChangeSet when serializing.
 */
package org.flywaydb.develop.generate;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.develop.configuration.ChangeSet;

public class GenerateConfigurationExtension implements ConfigurationExtension {
    private String artifactFilename;
    private String target;
    private List<String> changes;
    private String description;
    private String version;
    private String filename;
    private String location;
    private boolean undo;
    private GenerateScriptType type = GenerateScriptType.VERSIONED;

    @Override
    public String getNamespace() {
        return "generate";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        // Returning null for every variable means none of these settings is taken from environment
        // variables here.
        return null;
    }

    @JsonIgnore
    ChangeSet getChangeSet() {
        // An unset changes list selects all changes, while an empty list goes on to ChangeSet.of
        // with no entries.
        if (this.changes == null) {
            return ChangeSet.all();
        }

        // A single "-" means the comma-separated changes are read from standard input
        if (this.changes.size() == 1 && "-".equals(this.changes.get(0))) {
            // Only the first line is read, so the input "a,b" yields the entries a and b, and
            // spaces around commas are kept. Closing the Scanner also closes System.in for the
            // rest of the process.
            try (Scanner stdIn = new Scanner(System.in, StandardCharsets.UTF_8)) {
                return ChangeSet.of(stdIn.nextLine().split(","));
            }
        } else {
            return ChangeSet.of(this.changes);
        }
    }

    public String getArtifactFilename() {
        return artifactFilename;
    }

    public String getTarget() {
        return target;
    }

    public List<String> getChanges() {
        return changes;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getFilename() {
        return filename;
    }

    public String getLocation() {
        return location;
    }

    public boolean isUndo() {
        return undo;
    }

    public GenerateScriptType getType() {
        return type;
    }

    public void setArtifactFilename(final String artifactFilename) {
        this.artifactFilename = artifactFilename;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    public void setChanges(final List<String> changes) {
        this.changes = changes;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public void setUndo(final boolean undo) {
        this.undo = undo;
    }

    public void setType(final GenerateScriptType type) {
        this.type = type;
    }
}
