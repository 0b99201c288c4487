/* Stand-in for the host program's API: supplies resources a script may include (none in the stand-in). */
package org.flywaydb.core.internal.resource;

public interface ResourceProvider {
}
