/*
 * Stand-in for the host program's API: builds the configuration from settings.toml in the working
 * directory plus -key=value arguments, and binds each registered ConfigurationExtension from the
 * settings of its namespace.
 *
 * settings.toml: [flyway] holds the core settings (root keys, namespace ""), [flyway.<ns>] the
 * namespace ns, a root table [<name>] the namespace "\<name>", [environments.<name>] an environment
 * (url, user, password, schemas, jdbcProperties, provisioner, resolvers.<provisioner>), and the
 * top-level key id. Arguments: -environments.*, -id and -<root table>.* go to the root; anything
 * else (e.g. -url, -schemas=a,b, -diff.source, -placeholders.k) goes under [flyway]. A top-level
 * url/user/password/schemas fills the environment "default".
 */
package org.flywaydb.core.internal.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.plugin.PluginRegister;

public final class ConfigurationLoader {
    public static final String SETTINGS_FILE = "settings.toml";
    private static final List<String> DEFAULT_ENVIRONMENT_KEYS = List.of("url", "user", "password", "schemas");
    private static final ObjectMapper MAPPER = createMapper();

    private ConfigurationLoader() {
    }

    /** The mapper settings are bound with: unknown keys ignored, "a,b" and single values accepted for collections. */
    public static ObjectMapper settingsMapper() {
        return MAPPER;
    }

    /** Loads settings.toml from the working directory (-workingDirectory, else the current one) and applies the arguments. */
    public static ClassicConfiguration load(Map<String, String> arguments) {
        PluginRegister register = new PluginRegister();
        Set<String> rootTables = new HashSet<>(List.of("environments", "id"));
        for (Plugin plugin : register.getAllPlugins()) {
            if (plugin instanceof ConfigurationExtension extension && extension.getNamespace() != null
                    && extension.getNamespace().startsWith("\\")) {
                rootTables.add(extension.getNamespace().substring(1));
            }
        }
        String workingDirectory = arguments.get("workingDirectory");
        Path settingsFile = (workingDirectory == null ? Path.of("") : Path.of(workingDirectory)).resolve(SETTINGS_FILE);
        Map<String, Object> root = readSettings(settingsFile);
        arguments.forEach((key, value) -> applyArgument(root, key, value, rootTables));
        return build(root, register);
    }

    private static Map<String, Object> readSettings(Path settingsFile) {
        if (!Files.isRegularFile(settingsFile)) {
            return new LinkedHashMap<>();
        }
        try {
            return new TomlMapper().readValue(settingsFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
        } catch (IOException e) {
            throw new FlywayException("Unable to read " + settingsFile.toAbsolutePath() + ": " + e.getMessage(), e,
                                      CoreErrorCode.CONFIGURATION);
        }
    }

    private static void applyArgument(Map<String, Object> root, String key, String value, Set<String> rootTables) {
        boolean underFlyway = key.startsWith("flyway.");
        List<String> path = new ArrayList<>(Arrays.asList((underFlyway ? key.substring("flyway.".length()) : key).split("\\.")));
        // Placeholder and JDBC property names may hold dots.
        for (int i = 0; i < path.size() - 2; i++) {
            if (path.get(i).equals("placeholders") || path.get(i).equals("jdbcProperties")) {
                String rest = String.join(".", path.subList(i + 1, path.size()));
                path.subList(i + 1, path.size()).clear();
                path.add(rest);
                break;
            }
        }
        Map<String, Object> table = !underFlyway && rootTables.contains(path.get(0)) ? root : child(root, "flyway");
        for (String segment : path.subList(0, path.size() - 1)) {
            table = child(table, segment);
        }
        table.put(path.get(path.size() - 1), value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> table, String key) {
        Object value = table.get(key);
        if (!(value instanceof Map)) {
            value = new LinkedHashMap<String, Object>();
            table.put(key, value);
        }
        return (Map<String, Object>) value;
    }

    private static ClassicConfiguration build(Map<String, Object> root, PluginRegister register) {
        ClassicConfiguration config = new ClassicConfiguration(register);
        Map<String, Object> flyway = child(root, "flyway");
        ConfigurationModel model = config.getModernConfig();
        model.setId(convert(root.get("id"), String.class, "id"));
        set(flyway, "outputType", String.class, model.getFlyway()::setOutputType);
        set(flyway, "color", String.class, model.getFlyway()::setColor);

        Map<String, Object> environments = child(root, "environments");
        for (String key : DEFAULT_ENVIRONMENT_KEYS) {
            if (flyway.containsKey(key)) {
                child(environments, ClassicConfiguration.DEFAULT_ENVIRONMENT).put(key, flyway.get(key));
            }
        }
        Map<String, EnvironmentModel> environmentModels = new LinkedHashMap<>();
        environments.forEach((name, table) -> environmentModels.put(name, convert(table, EnvironmentModel.class, "environments." + name)));
        config.setAllEnvironments(environmentModels);

        set(flyway, "workingDirectory", String.class, config::setWorkingDirectory);
        set(flyway, "environment", String.class, config::setEnvironment);
        set(flyway, "defaultSchema", String.class, config::setDefaultSchema);
        set(flyway, "table", String.class, config::setTable);
        set(flyway, "encoding", String.class, name -> config.setEncoding(Charset.forName(name)));
        set(flyway, "locations", String[].class, config::setLocationsAsStrings);
        set(flyway, "placeholders", Map.class, placeholders -> config.setPlaceholders(convert(placeholders, STRING_MAP, "placeholders")));
        set(flyway, "sqlMigrationPrefix", String.class, config::setSqlMigrationPrefix);
        set(flyway, "repeatableSqlMigrationPrefix", String.class, config::setRepeatableSqlMigrationPrefix);
        set(flyway, "sqlMigrationSeparator", String.class, config::setSqlMigrationSeparator);
        set(flyway, "sqlMigrationSuffixes", String[].class, config::setSqlMigrationSuffixes);
        set(flyway, "target", String.class, config::setTargetAsString);
        set(flyway, "baselineVersion", String.class, config::setBaselineVersion);
        set(flyway, "baselineDescription", String.class, config::setBaselineDescription);
        set(flyway, "ignoreMigrationPatterns", String[].class, config::setIgnoreMigrationPatterns);
        set(flyway, "batch", Boolean.class, config::setBatch);
        set(flyway, "executeInTransaction", Boolean.class, config::setExecuteInTransaction);
        set(flyway, "mixed", Boolean.class, config::setMixed);
        set(flyway, "stream", Boolean.class, config::setStream);

        bindExtensions(register, root, flyway);
        return config;
    }

    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() {};

    private static <T> void set(Map<String, Object> table, String key, Class<T> type, Consumer<T> setter) {
        Object value = table.get(key);
        if (value != null) {
            setter.accept(convert(value, type, key));
        }
    }

    private static <T> T convert(Object value, Class<T> type, String key) {
        try {
            return MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new FlywayException("Invalid value for setting '" + key + "': " + e.getMessage(), e, CoreErrorCode.CONFIGURATION);
        }
    }

    private static <T> T convert(Object value, TypeReference<T> type, String key) {
        try {
            return MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new FlywayException("Invalid value for setting '" + key + "': " + e.getMessage(), e, CoreErrorCode.CONFIGURATION);
        }
    }

    /** Fills each registered extension (namespace not null) from its table, in place. */
    private static void bindExtensions(PluginRegister register, Map<String, Object> root, Map<String, Object> flyway) {
        for (Plugin plugin : register.getAllPlugins()) {
            if (!(plugin instanceof ConfigurationExtension extension) || extension.getNamespace() == null) {
                continue;
            }
            String namespace = extension.getNamespace();
            Object table;
            if (namespace.isEmpty()) {
                Map<String, Object> rootKeys = new LinkedHashMap<>(flyway);
                rootKeys.values().removeIf(Map.class::isInstance);
                table = rootKeys;
            } else if (namespace.startsWith("\\")) {
                table = root.get(namespace.substring(1));
            } else {
                table = flyway.get(namespace);
            }
            if (table instanceof Map<?, ?> values && !values.isEmpty()) {
                try {
                    MAPPER.readerForUpdating(extension).readValue((JsonNode) MAPPER.valueToTree(values));
                } catch (IOException | IllegalArgumentException e) {
                    throw new FlywayException("Invalid settings for '" + namespace + "': " + e.getMessage(), e,
                                              CoreErrorCode.CONFIGURATION);
                }
            }
        }
    }

    private static ObjectMapper createMapper() {
        SimpleModule module = new SimpleModule("settings");
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyCollectionDeserializer(DeserializationConfig config, CollectionType type,
                                                                    BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                return new CommaSeparatedDeserializer(deserializer);
            }
        });
        module.addDeserializer(String[].class, new StdDeserializer<>(String[].class) {
            @Override
            public String[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                List<String> values = ctxt.readValue(p, ctxt.getTypeFactory().constructCollectionType(List.class, String.class));
                return values.toArray(String[]::new);
            }
        });
        return JsonMapper.builder()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                .addModule(module)
                .build();
    }

    /** Reads the text "a, b" as the list [a, b] for a collection target. */
    private static final class CommaSeparatedDeserializer extends DelegatingDeserializer {
        CommaSeparatedDeserializer(JsonDeserializer<?> delegate) {
            super(delegate);
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
            return new CommaSeparatedDeserializer(newDelegatee);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.hasToken(JsonToken.VALUE_STRING) && p.getText().contains(",")) {
                ArrayNode array = JsonNodeFactory.instance.arrayNode();
                Arrays.stream(p.getText().split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(array::add);
                try (JsonParser parser = array.traverse(p.getCodec())) {
                    parser.nextToken();
                    return _delegatee.deserialize(parser, ctxt);
                }
            }
            return _delegatee.deserialize(p, ctxt);
        }
    }
}
