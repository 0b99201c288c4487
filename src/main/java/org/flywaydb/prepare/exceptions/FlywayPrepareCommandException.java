/*
 * Carries prepare-command failures as a FlywayException, with constructors for a bare message, a
 * message plus error code, or a message wrapping a cause.
 */
package org.flywaydb.prepare.exceptions;

import org.flywaydb.core.api.ErrorCode;
import org.flywaydb.core.api.FlywayException;

public class FlywayPrepareCommandException extends FlywayException {

    public FlywayPrepareCommandException(String message) {
        super(message);
    }

    public FlywayPrepareCommandException(String message, ErrorCode errorCode) {
        super(message, errorCode);
    }

    public FlywayPrepareCommandException(String message, Exception e) {
        super(message, e);
    }
}
