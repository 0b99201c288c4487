/* Stand-in for the host program's API: the host's unchecked exception, with an optional error code. */
package org.flywaydb.core.api;

public class FlywayException extends RuntimeException {
    private final ErrorCode errorCode;

    public FlywayException(String message) {
        this(message, null, CoreErrorCode.ERROR);
    }

    public FlywayException(String message, Throwable cause) {
        this(message, cause, CoreErrorCode.ERROR);
    }

    public FlywayException(String message, ErrorCode errorCode) {
        this(message, null, errorCode);
    }

    public FlywayException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
