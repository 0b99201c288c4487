/* Stand-in for the host program's API: a progress logger that reports nothing. */
package org.flywaydb.core;

public class ProgressLoggerEmpty implements ProgressLogger {
    @Override
    public void pushSteps(int steps) {
    }

    @Override
    public void log(String message) {
    }

    @Override
    public void log(String message, Integer percentage) {
    }

    @Override
    public ProgressLogger subTask(String name) {
        return this;
    }
}
