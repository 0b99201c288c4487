/* Stand-in for the host program's API: what a provisioner sees of the environment being resolved. */
package org.flywaydb.core.internal.configuration.resolvers;

import java.util.List;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

public interface PropertyResolverContext {
    Configuration getConfiguration();

    String getEnvironmentName();

    String getWorkingDirectory();

    FlywayTelemetryManager getTelemetryManager();

    /** Resolves ${...} expressions (e.g. ${env.NAME}); plain text passes through; null gives null. */
    String resolveValue(String value, ProgressLogger progress);

    /** As resolveValue, but throws naming the property when the result is null or empty. */
    String resolveValueOrThrow(String value, ProgressLogger progress, String propertyName);

    /** Element-wise resolveValue; a null list gives an empty list. */
    List<String> resolveValues(List<String> values, ProgressLogger progress);

    /** The environment's resolvers.<name> table bound into that provisioner's config class, or null when absent. */
    Object getResolverConfiguration(String provisionerName);

    Object getResolverConfigurationOrThrow(String provisionerName);
}
