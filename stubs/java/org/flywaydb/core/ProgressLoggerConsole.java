/*
 * Stand-in for the host program's API: the progress logger Configuration.createProgress hands out.
 * Messages go to the debug log (shown with -X).
 */
package org.flywaydb.core;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;

public class ProgressLoggerConsole implements ProgressLogger {
    private static final Log LOG = LogFactory.getLog(ProgressLoggerConsole.class);
    private final String operation;

    public ProgressLoggerConsole(String operation) {
        this.operation = operation;
    }

    @Override
    public void pushSteps(int steps) {
    }

    @Override
    public void log(String message) {
        log(message, null);
    }

    @Override
    public void log(String message, Integer percentage) {
        LOG.debug("[" + operation + "] " + message + (percentage == null ? "" : " (" + percentage + "%)"));
    }

    @Override
    public ProgressLogger subTask(String name) {
        return new ProgressLoggerConsole(operation + "/" + name);
    }
}
