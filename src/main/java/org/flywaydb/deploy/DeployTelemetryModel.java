/*
 * Telemetry event for a deploy; Lombok generates accessors for the database type, empty by
 * default, and the transaction flag, true by default.
 */
package org.flywaydb.deploy;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

@Getter
@Setter
public class DeployTelemetryModel extends EventTelemetryModel {
  private String databaseType = "";
  private boolean executedInTransaction = true;

  DeployTelemetryModel(String name, FlywayTelemetryManager flywayTelemetryManager) {
    super(name, flywayTelemetryManager);
  }
}
