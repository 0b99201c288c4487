/* Stand-in for the host program's API: what a script executor runs against. */
package org.flywaydb.core.api.executor;

import java.sql.Connection;
import org.flywaydb.core.api.configuration.Configuration;

public interface Context {
    Configuration getConfiguration();

    Connection getConnection();
}
