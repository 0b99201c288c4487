/*
 * Stand-in for the host program's API: one environment as written in the settings
 * ([environments.<name>]), before its ${...} values are resolved.
 */
package org.flywaydb.core.internal.configuration.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EnvironmentModel {
    private String url;
    private String user;
    private String password;
    private List<String> schemas;
    private Map<String, String> jdbcProperties;
    private String provisioner;
    private Map<String, Map<String, Object>> resolvers;

    /** A copy whose lists and maps can be changed without touching this one. */
    public EnvironmentModel copy() {
        EnvironmentModel copy = new EnvironmentModel();
        copy.url = url;
        copy.user = user;
        copy.password = password;
        copy.schemas = schemas == null ? null : new ArrayList<>(schemas);
        copy.jdbcProperties = jdbcProperties == null ? null : new LinkedHashMap<>(jdbcProperties);
        copy.provisioner = provisioner;
        copy.resolvers = resolvers == null ? null : new LinkedHashMap<>(resolvers);
        return copy;
    }
}
