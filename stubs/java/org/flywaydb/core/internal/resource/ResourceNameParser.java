/*
 * Stand-in for the host program's API: parses migration file names <prefix><version><separator>
 * <description><suffix>, with the versioned (V), undo (U), baseline (B) and repeatable (R, no
 * version) prefixes from the configuration and its plug-ins.
 */
package org.flywaydb.core.internal.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.migration.baseline.BaselineMigrationConfigurationExtension;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

public class ResourceNameParser {
    private final Configuration configuration;
    private final List<String> prefixes = new ArrayList<>();

    public ResourceNameParser(Configuration configuration) {
        this.configuration = configuration;
        prefixes.add(configuration.getSqlMigrationPrefix());
        prefixes.add(configuration.getRepeatableSqlMigrationPrefix());
        UndoConfigurationExtension undo = configuration.getPluginRegister().getPlugin(UndoConfigurationExtension.class);
        if (undo != null) {
            prefixes.add(undo.getUndoSqlMigrationPrefix());
        }
        BaselineMigrationConfigurationExtension baseline =
                configuration.getPluginRegister().getPlugin(BaselineMigrationConfigurationExtension.class);
        if (baseline != null) {
            prefixes.add(baseline.getBaselineMigrationPrefix());
        }
        // The longest prefix is tried first.
        prefixes.sort(Comparator.comparingInt(String::length).reversed());
    }

    public ResourceName parse(String fileName) {
        String separator = configuration.getSqlMigrationSeparator();
        String suffix = Arrays.stream(configuration.getSqlMigrationSuffixes()).filter(fileName::endsWith)
                              .max(Comparator.comparingInt(String::length)).orElse(null);
        String prefix = prefixes.stream().filter(p -> !p.isEmpty() && fileName.startsWith(p)).findFirst().orElse(null);
        if (suffix == null || prefix == null || fileName.length() < prefix.length() + suffix.length()) {
            return new ResourceName(prefix, null, null, "Unrecognised migration name format: " + fileName
                    + " (expected a prefix of " + prefixes + ", the separator " + separator + " and a suffix of "
                    + Arrays.toString(configuration.getSqlMigrationSuffixes()) + ")");
        }
        String body = fileName.substring(prefix.length(), fileName.length() - suffix.length());
        if (prefix.equals(configuration.getRepeatableSqlMigrationPrefix())) {
            if (!body.startsWith(separator)) {
                return new ResourceName(prefix, null, null, "Invalid repeatable migration name format: " + fileName
                        + " (the prefix must be followed by the separator " + separator + ")");
            }
            return new ResourceName(prefix, null, body.substring(separator.length()).replace('_', ' '), null);
        }
        int at = body.indexOf(separator);
        String version = at < 0 ? body : body.substring(0, at);
        String description = at < 0 ? "" : body.substring(at + separator.length()).replace('_', ' ');
        try {
            MigrationVersion.fromVersion(version);
        } catch (FlywayException e) {
            return new ResourceName(prefix, version, description, "Invalid versioned migration name format: " + fileName
                    + " (could not recognise version number " + version + ")");
        }
        return new ResourceName(prefix, version, description, null);
    }
}
