/*
 * Stand-in for the host program's API: a plug-in that prepares an environment naming it as its
 * provisioner. pre* hooks run before the environment's values are resolved, post* hooks after.
 */
package org.flywaydb.core.internal.configuration.resolvers;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;

public interface EnvironmentProvisioner extends Plugin {
    String getName();

    /** The class the environment's resolvers.<name> table is bound into. */
    Class<?> getConfigClass();

    default void preProvision(PropertyResolverContext context, ProgressLogger progress) {
    }

    default void preReprovision(PropertyResolverContext context, ProgressLogger progress) {
    }

    default void postProvision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
    }

    default void postReprovision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
    }
}
