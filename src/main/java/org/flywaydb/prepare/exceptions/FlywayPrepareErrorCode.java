/*
 * Error codes specific to the prepare command, usable wherever Flyway expects an ErrorCode.
 */
package org.flywaydb.prepare.exceptions;

import org.flywaydb.core.api.ErrorCode;

public enum FlywayPrepareErrorCode implements ErrorCode {
    PREPARE_ABORT_ON_WARNINGS
}
