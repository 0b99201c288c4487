/* Stand-in for the host program's API: the settings model (project id, environments, [flyway] output settings). */
package org.flywaydb.core.internal.configuration.models;

import java.util.LinkedHashMap;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigurationModel {
    private String id;
    private Map<String, EnvironmentModel> environments = new LinkedHashMap<>();
    private FlywayModel flyway = new FlywayModel();

    /** A copy with its own environment map and environment models. */
    public ConfigurationModel copy() {
        ConfigurationModel copy = new ConfigurationModel();
        copy.id = id;
        environments.forEach((name, model) -> copy.environments.put(name, model.copy()));
        copy.flyway.setOutputType(flyway.getOutputType());
        copy.flyway.setColor(flyway.getColor());
        return copy;
    }
}
