/* Stand-in for the host program's API: a migration that failed during migrate(). */
package org.flywaydb.core.internal.exception;

import org.flywaydb.core.api.FlywayException;

public class FlywayMigrateException extends FlywayException {
    public FlywayMigrateException(String message, Throwable cause) {
        super(message, cause);
    }
}
