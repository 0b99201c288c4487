/*
 * FlywayException raised when building a database fails, wrapping the cause; only this package can
 * create one.
 */
package org.flywaydb.develop.builddatabase;

import org.flywaydb.core.api.FlywayException;

public class FlywayBuildDatabaseException extends FlywayException {
    FlywayBuildDatabaseException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
