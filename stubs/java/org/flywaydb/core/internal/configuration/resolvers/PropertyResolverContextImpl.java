/* Stand-in for the host program's API: the context handed to provisioners while an environment is resolved. */
package org.flywaydb.core.internal.configuration.resolvers;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.ConfigurationLoader;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.core.internal.util.TelemetryUtils;

public class PropertyResolverContextImpl implements PropertyResolverContext {
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)}");

    private final Configuration configuration;
    private final String environmentName;
    private final EnvironmentModel environment;

    public PropertyResolverContextImpl(Configuration configuration, String environmentName, EnvironmentModel environment) {
        this.configuration = configuration;
        this.environmentName = environmentName;
        this.environment = environment;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public String getEnvironmentName() {
        return environmentName;
    }

    @Override
    public String getWorkingDirectory() {
        return configuration.getWorkingDirectory();
    }

    @Override
    public FlywayTelemetryManager getTelemetryManager() {
        return TelemetryUtils.getTelemetryManager(configuration);
    }

    @Override
    public String resolveValue(String value, ProgressLogger progress) {
        if (value == null) {
            return null;
        }
        Matcher matcher = EXPRESSION.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolveExpression(matcher.group(1).trim())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String resolveExpression(String expression) {
        if (expression.startsWith("env.")) {
            String name = expression.substring("env.".length());
            String value = System.getenv(name);
            if (value == null) {
                throw new FlywayException("Unable to resolve ${" + expression + "} in environment '" + environmentName
                                                  + "': environment variable " + name + " is not set", CoreErrorCode.CONFIGURATION);
            }
            return value;
        }
        throw new FlywayException("Unable to resolve ${" + expression + "} in environment '" + environmentName
                                          + "': unknown property resolver", CoreErrorCode.CONFIGURATION);
    }

    @Override
    public String resolveValueOrThrow(String value, ProgressLogger progress, String propertyName) {
        String resolved = resolveValue(value, progress);
        if (!StringUtils.hasText(resolved)) {
            throw new FlywayException("Missing value for '" + propertyName + "' in environment '" + environmentName + "'",
                                      CoreErrorCode.CONFIGURATION);
        }
        return resolved;
    }

    @Override
    public List<String> resolveValues(List<String> values, ProgressLogger progress) {
        return values == null ? List.of() : values.stream().map(v -> resolveValue(v, progress)).toList();
    }

    @Override
    public Object getResolverConfiguration(String provisionerName) {
        Map<String, Map<String, Object>> resolvers = environment.getResolvers();
        Map<String, Object> table = resolvers == null ? null : resolvers.get(provisionerName);
        if (table == null) {
            return null;
        }
        EnvironmentProvisioner provisioner = configuration.getPluginRegister().getPlugins(EnvironmentProvisioner.class).stream()
                .filter(p -> provisionerName.equals(p.getName()))
                .findFirst()
                .orElseThrow(() -> new FlywayException("Unknown provisioner '" + provisionerName + "' in environment '"
                                                               + environmentName + "'", CoreErrorCode.CONFIGURATION));
        try {
            return ConfigurationLoader.settingsMapper().convertValue(table, provisioner.getConfigClass());
        } catch (IllegalArgumentException e) {
            throw new FlywayException("Invalid settings in environments." + environmentName + ".resolvers." + provisionerName
                                              + ": " + e.getMessage(), e, CoreErrorCode.CONFIGURATION);
        }
    }

    @Override
    public Object getResolverConfigurationOrThrow(String provisionerName) {
        Object resolverConfiguration = getResolverConfiguration(provisionerName);
        if (resolverConfiguration == null) {
            throw new FlywayException("Missing settings environments." + environmentName + ".resolvers." + provisionerName,
                                      CoreErrorCode.CONFIGURATION);
        }
        return resolverConfiguration;
    }
}
