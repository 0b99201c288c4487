/*
 * Defines the plugin contract for one database engine: handlesEnvironment lets the locator match
 * an environment, then databaseExists and createDatabase check for the target database and make
 * it.
 */
package org.flywaydb.provisioner.createdatabase;

import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;

public interface CreateEnvironmentStrategy extends Plugin {
    boolean handlesEnvironment(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment);
    boolean databaseExists(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment);
    void createDatabase(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment);
}
