/*
 * Flyway exception raised by the deploy command, for example when no data source is configured.
 */
package org.flywaydb.deploy.exceptions;

import org.flywaydb.core.api.FlywayException;

public class FlywayDeployCommandException extends FlywayException {
  public FlywayDeployCommandException(String message) {
    super(message);
  }

  public FlywayDeployCommandException(String message, Throwable cause) {
    super(message, cause);
  }
}
