/*
 * Stand-in for the host program's API: a plug-in held by the plug-in register. Plug-ins sort by
 * priority, the highest first.
 */
package org.flywaydb.core.extensibility;

import org.flywaydb.core.api.configuration.Configuration;

public interface Plugin extends Comparable<Plugin> {
    default int getPriority() {
        return 0;
    }

    default boolean isLicensed(Configuration configuration) {
        return true;
    }

    @Override
    default int compareTo(Plugin other) {
        return Integer.compare(other.getPriority(), getPriority());
    }
}
