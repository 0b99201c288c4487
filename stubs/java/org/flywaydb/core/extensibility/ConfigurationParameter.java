/* Stand-in for the host program's API: a documented setting (help text only). */
package org.flywaydb.core.extensibility;

public class ConfigurationParameter {
    public final String name;
    public final String description;
    public final boolean required;

    public ConfigurationParameter(String name, String description, boolean required) {
        this.name = name;
        this.description = description;
        this.required = required;
    }
}
