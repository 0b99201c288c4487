/*
 * Carries one deployment outcome: the script path, the flattened statement results and the
 * database catalog name.
 */
package org.flywaydb.deploy;

import java.util.Collection;

import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.jdbc.Result;

public record DeployResult(
    String scriptExecuted,
    Collection<Result> deploymentResults,
    String database) implements OperationResult {
}
