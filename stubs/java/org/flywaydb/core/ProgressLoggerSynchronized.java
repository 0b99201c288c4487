/* Stand-in for the host program's API: a thread-safe wrapper around another progress logger. */
package org.flywaydb.core;

public class ProgressLoggerSynchronized implements ProgressLogger {
    private final ProgressLogger delegate;

    public ProgressLoggerSynchronized(ProgressLogger delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void pushSteps(int steps) {
        delegate.pushSteps(steps);
    }

    @Override
    public synchronized void log(String message) {
        delegate.log(message);
    }

    @Override
    public synchronized void log(String message, Integer percentage) {
        delegate.log(message, percentage);
    }

    @Override
    public synchronized ProgressLogger subTask(String name) {
        return new ProgressLoggerSynchronized(delegate.subTask(name));
    }
}
