/*
 * Holds the apply namespace settings (the artifact file, the target and the list of change ids)
 * and turns that list into a ChangeSet for the command. No setting is read from an environment
 * variable here.
 */
package org.flywaydb.develop.apply;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.develop.configuration.ChangeSet;

public class ApplyConfigurationExtension implements ConfigurationExtension {

    private String artifactFilename;
    private String target;
    private List<String> changes;

    @Override
    public String getNamespace() {
        return "apply";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    /**
     * Kept out of JSON binding. With no list, ChangeSet.all() is used. A list holding only "-"
     * reads one line from standard input and splits it on commas, so "a,b" yields a and b. Any
     * other list is used as given.
     */
    @JsonIgnore
    ChangeSet getChangeSet() {
        if (changes == null) {
            return ChangeSet.all();
        }

        // special case: reading changes from stdin
        if (changes.size() == 1 && "-".equals(changes.get(0))) {
            try (var stdIn = new Scanner(System.in, StandardCharsets.UTF_8)) {
                return ChangeSet.of(stdIn.nextLine().split(","));
            }
        }

        return ChangeSet.of(changes);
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

    public void setArtifactFilename(String artifactFilename) {
        this.artifactFilename = artifactFilename;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setChanges(List<String> changes) {
        this.changes = changes;
    }
}
