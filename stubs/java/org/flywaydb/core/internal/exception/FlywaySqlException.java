/* Stand-in for the host program's API: a FlywayException caused by an SQLException, with its details. */
package org.flywaydb.core.internal.exception;

import java.sql.SQLException;
import org.flywaydb.core.api.FlywayException;

public class FlywaySqlException extends FlywayException {
    public FlywaySqlException(String message, SQLException cause) {
        super(message + "\nSQL State  : " + cause.getSQLState() + "\nError Code : " + cause.getErrorCode()
              + "\nMessage    : " + cause.getMessage(), cause);
    }
}
