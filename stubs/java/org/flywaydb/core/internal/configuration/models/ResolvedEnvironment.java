/* Stand-in for the host program's API: an environment whose ${...} values have been resolved. */
package org.flywaydb.core.internal.configuration.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResolvedEnvironment {
    private final String url;
    private final String user;
    private final String password;
    private final List<String> schemas;
    private final Map<String, String> jdbcProperties;

    public ResolvedEnvironment(String url, String user, String password, List<String> schemas, Map<String, String> jdbcProperties) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.schemas = schemas == null ? List.of() : List.copyOf(schemas);
        this.jdbcProperties = jdbcProperties;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getSchemas() {
        return schemas;
    }

    public Map<String, String> getJdbcProperties() {
        return jdbcProperties;
    }

    /** A fresh mutable model holding these values (no provisioner). */
    public EnvironmentModel toEnvironmentModel() {
        EnvironmentModel model = new EnvironmentModel();
        model.setUrl(url);
        model.setUser(user);
        model.setPassword(password);
        model.setSchemas(new ArrayList<>(schemas));
        model.setJdbcProperties(jdbcProperties == null ? null : new LinkedHashMap<>(jdbcProperties));
        return model;
    }
}
