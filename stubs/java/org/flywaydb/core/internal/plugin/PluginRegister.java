/*
 * Stand-in for the host program's API: the plug-in register. It holds one instance of every plug-in
 * class listed in META-INF/services/org.flywaydb.core.extensibility.Plugin (the project's) and in
 * META-INF/host-plugins/org.flywaydb.core.extensibility.Plugin (the stand-in's own, kept apart so
 * the two lists do not overwrite each other in the build output). A listed class that cannot be
 * instantiated (e.g. a record without a no-argument constructor) is skipped.
 */
package org.flywaydb.core.internal.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.Plugin;

public class PluginRegister {
    private static final Log LOG = LogFactory.getLog(PluginRegister.class);
    static final String HOST_PLUGINS = "META-INF/host-plugins/" + Plugin.class.getName();

    private final List<Plugin> plugins;

    public PluginRegister() {
        ClassLoader classLoader = classLoader();
        List<Plugin> loaded = new ArrayList<>();
        Set<Class<?>> seen = new HashSet<>();
        Iterator<ServiceLoader.Provider<Plugin>> providers = ServiceLoader.load(Plugin.class, classLoader).stream().iterator();
        while (true) {
            try {
                if (!providers.hasNext()) {
                    break;
                }
                ServiceLoader.Provider<Plugin> provider = providers.next();
                if (seen.add(provider.type())) {
                    loaded.add(provider.get());
                }
            } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
                LOG.debug("Skipping plug-in: " + e.getMessage());
            }
        }
        for (String className : hostPluginClassNames(classLoader)) {
            try {
                Class<?> type = Class.forName(className, true, classLoader);
                if (seen.add(type)) {
                    loaded.add((Plugin) type.getConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOG.debug("Skipping plug-in " + className + ": " + e);
            }
        }
        this.plugins = Collections.unmodifiableList(loaded);
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : PluginRegister.class.getClassLoader();
    }

    private static List<String> hostPluginClassNames(ClassLoader classLoader) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> resources = classLoader.getResources(HOST_PLUGINS);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    reader.lines().map(line -> line.replaceAll("#.*", "").trim()).filter(line -> !line.isEmpty()).forEach(names::add);
                }
            }
        } catch (IOException e) {
            LOG.warn("Unable to read " + HOST_PLUGINS + ": " + e.getMessage());
        }
        return names;
    }

    /** Every registered plug-in, in registration order. */
    public List<Plugin> getAllPlugins() {
        return plugins;
    }

    /** The first registered plug-in of the type, or null. */
    public <T extends Plugin> T getPlugin(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public <T extends Plugin> List<T> getPlugins(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public <T extends Plugin> List<T> getLicensedPlugins(Class<T> type, Configuration configuration) {
        return getPlugins(type).stream().filter(p -> p.isLicensed(configuration)).toList();
    }

    /** The registered instance of exactly this class, or null. */
    public Plugin getPluginInstanceOf(Class<? extends Plugin> type) {
        return plugins.stream().filter(p -> p.getClass() == type).findFirst().orElse(null);
    }
}
