/* Stand-in for the host program's API: helpers provisioners call on the configuration being provisioned. */
package org.flywaydb.core.internal.configuration.resolvers;

import java.util.LinkedHashMap;
import java.util.Map;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;

public final class ProvisionerConfiguration {
    private ProvisionerConfiguration() {
    }

    public static void requireDryRunUnsetForProvision(PropertyResolverContext context) {
        requireDryRunUnset(context, "provision");
    }

    public static void requireDryRunUnsetForReprovision(PropertyResolverContext context) {
        requireDryRunUnset(context, "reprovision");
    }

    private static void requireDryRunUnset(PropertyResolverContext context, String action) {
        if (context.getConfiguration().getDryRunOutput() != null) {
            throw new FlywayException("Unable to " + action + " environment '" + context.getEnvironmentName()
                                              + "' during a dry run (dryRunOutput is set)", CoreErrorCode.CONFIGURATION);
        }
    }

    public static ClassicConfiguration createConfigurationWithEnvironment(PropertyResolverContext context, ResolvedEnvironment environment) {
        return createConfigurationWithEnvironment(context, environment.toEnvironmentModel());
    }

    /**
     * A copy of the context's configuration whose current environment (under the context's name)
     * carries the given values; resolving it never provisions.
     */
    public static ClassicConfiguration createConfigurationWithEnvironment(PropertyResolverContext context, EnvironmentModel environment) {
        ClassicConfiguration copy = new ClassicConfiguration(context.getConfiguration());
        EnvironmentModel model = environment.copy();
        model.setProvisioner(null);
        Map<String, EnvironmentModel> environments = new LinkedHashMap<>(copy.getModernConfig().getEnvironments());
        environments.put(context.getEnvironmentName(), model);
        copy.setAllEnvironments(environments);
        copy.setEnvironment(context.getEnvironmentName());
        copy.setProvisionMode(ProvisionerMode.Skip);
        return copy;
    }
}
