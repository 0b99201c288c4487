/* Stand-in for the host program's API: whether resolving an environment provisions it. */
package org.flywaydb.core.internal.configuration.resolvers;

public enum ProvisionerMode {
    Provision,
    Reprovision,
    Skip
}
