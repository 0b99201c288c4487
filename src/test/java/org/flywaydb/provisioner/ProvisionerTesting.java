package org.flywaydb.provisioner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContextImpl;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;

/**
 * What a provisioner's hook gets from the host for the configuration's current environment, and a
 * way to run the hook's own steps below its licence check (which always refuses here).
 */
public final class ProvisionerTesting {
    private ProvisionerTesting() {
    }

    /** The context the host builds while it resolves the current environment. */
    public static PropertyResolverContext context(ClassicConfiguration config) {
        String name = config.getCurrentEnvironmentName();
        return new PropertyResolverContextImpl(config, name, config.getModernConfig().getEnvironments().get(name));
    }

    /** The current environment's resolved values, without provisioning. */
    public static ResolvedEnvironment resolved(ClassicConfiguration config) {
        return config.getResolvedEnvironment(config.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);
    }

    /** Calls the provisioner's private step by name, rethrowing what it throws. */
    public static void step(Object provisioner, String name, Object... args) {
        Method method = Arrays.stream(provisioner.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            method.invoke(provisioner, args);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps every progress line, its sub-tasks' included. */
    public static class Progress implements ProgressLogger {
        public final List<String> lines = new ArrayList<>();

        @Override
        public void pushSteps(int steps) {
        }

        @Override
        public void log(String message) {
            lines.add(message);
        }

        @Override
        public void log(String message, Integer percentage) {
            lines.add(message);
        }

        @Override
        public ProgressLogger subTask(String name) {
            return this;
        }
    }
}
