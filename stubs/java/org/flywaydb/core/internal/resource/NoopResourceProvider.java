/* Stand-in for the host program's API: the resource provider that provides nothing. */
package org.flywaydb.core.internal.resource;

public enum NoopResourceProvider implements ResourceProvider {
    INSTANCE
}
