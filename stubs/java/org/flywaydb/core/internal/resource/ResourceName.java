/* Stand-in for the host program's API: a migration file name taken apart (prefix, version, description). */
package org.flywaydb.core.internal.resource;

public class ResourceName {
    private final String prefix;
    private final String version;
    private final String description;
    private final String validityMessage;

    public ResourceName(String prefix, String version, String description, String validityMessage) {
        this.prefix = prefix;
        this.version = version;
        this.description = description;
        this.validityMessage = validityMessage;
    }

    public boolean isValid() {
        return validityMessage == null;
    }

    /** Why the name is not valid; null when it is. */
    public String getValidityMessage() {
        return validityMessage;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The version as written; null for a repeatable migration. */
    public String getVersion() {
        return version;
    }

    /** The description with '_' shown as ' '. */
    public String getDescription() {
        return description;
    }
}
