/*
 * Converts a legacy Flyway .conf file into a TOML table. It loads the file's key/value pairs and
 * passes over them three times: recognised settings go under the flyway table, placeholders go
 * under flyway.placeholders, and environment settings go into one "development" environment.
 * Entries with blank values are dropped in every pass. Read failures and number-parse failures are
 * rethrown as FlywayInitCommandException.
 */
package org.flywaydb.projects.init.passes.conf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.projects.exceptions.FlywayInitCommandException;
import org.flywaydb.projects.toml.JacksonTomlTable;
import org.flywaydb.projects.toml.TomlTable;
import org.flywaydb.projects.toml.TomlTableIo;

public class FlywayConfReaderImpl implements FlywayConfReader {

    private static final String DEFAULT_ENVIRONMENT = "development";

    @Override
    public JacksonTomlTable readToToml(Path flywayConfPath) {
        JacksonTomlTable toml = TomlTableIo.empty();

        try {
            // Keys that fromConfName does not recognise are skipped rather than rejected, so
            // unrelated keys in the file are silently ignored.
            Map<String, String> flywayConfig = ConfigUtils.loadConfigurationFromString(Files.readString(flywayConfPath));
            flywayConfig.entrySet().stream()
                        .map(e -> Map.entry(FlywayConfSetting.fromConfName(removeFlywayPrefix(e.getKey())), e.getValue()))
                        .filter(e -> e.getKey().isPresent())
                        .filter(e -> StringUtils.hasText(e.getValue()))
                        .forEach(e -> addSetting(toml, e.getKey().get(), e.getValue()));

            // Placeholder keys keep their full "flyway.placeholders." prefix, so getPath nests
            // them as flyway, placeholders, name.
            flywayConfig.entrySet().stream()
                        .filter(e -> e.getKey().startsWith("flyway.placeholders."))
                        .filter(e -> StringUtils.hasText(e.getValue()))
                        .forEach(e -> addPlaceholderSetting(toml, e.getKey(), e.getValue()));

            List<Map.Entry<Optional<FlywayConfEnvironmentSetting>, String>> environmentConfig = flywayConfig
                .entrySet()
                .stream()
                .map(e -> Map.entry(FlywayConfEnvironmentSetting.fromString(
                    removeFlywayPrefix(e.getKey())), e.getValue()))
                .filter(e -> e.getKey().isPresent())
                .filter(e -> StringUtils.hasText(e.getValue()))
                .toList();

            // The development environment, its display name and its selection as
            // flyway.environment are written only when at least one environment setting has text;
            // otherwise no environments table appears.
            if (!environmentConfig.isEmpty()) {
                toml.addString("Development database", "environments", DEFAULT_ENVIRONMENT, "displayName");
                toml.addString(DEFAULT_ENVIRONMENT, "flyway", "environment");
                environmentConfig.forEach(e -> addEnvironmentSetting(toml, e.getKey().get(), e.getValue()));
            }

            return toml;
        } catch (IOException e) {
            throw new FlywayInitCommandException("Unable to read Flyway conf", e);
        } catch (NumberFormatException e) {
            throw new FlywayInitCommandException("Unable to parse Flyway setting value", e);
        }
    }

    private String removeFlywayPrefix(String text) {
        String prefix = "flyway.";
        // Only a leading prefix is removed: "flyway.url" becomes "url", while "url" stays
        // unchanged.
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    private void addSetting(JacksonTomlTable toml, FlywayConfSetting key, String value) {
        // The setting's type supplies the function that converts and writes the string value; dots
        // in the TOML name become nested keys.
        key.getType().getTomlUpdateFunction().update(toml, value, getPath("flyway", key.getTomlName()));
    }

    private void addPlaceholderSetting(TomlTable toml, String key, String value) {
        toml.addString(value, getPath(key));
    }

    private void addEnvironmentSetting(JacksonTomlTable toml, FlywayConfEnvironmentSetting key, String value) {
        key.getType().getTomlUpdateFunction().update(toml, value, getPath("environments", DEFAULT_ENVIRONMENT, key.getName()));
    }

    // Joins the parts and splits them again so that dotted names become nested TOML keys
    private String[] getPath(String...parts) {
        // For example, getPath("flyway.placeholders.name") yields ["flyway", "placeholders",
        // "name"].
        return String.join(".", parts).split("\\.");

    }
}
