/* Stand-in for the host program's API: the marker interface of what a command returns. */
package org.flywaydb.core.api.output;

public interface OperationResult {
}
