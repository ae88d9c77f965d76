package dev.mediacache.rangesource;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of range data source factories by name.
 */
public final class RangeDataSources {
    /**
     * A plain HashMap; every access goes through the synchronized static methods, which share the
     * class lock.
     */
    private static final Map<String, RangeDataSource.Factory> factories = new HashMap<>();

    private RangeDataSources() {}

    /**
     * Registering a name again replaces the earlier factory.
     */
    public static synchronized void register(String scheme, RangeDataSource.Factory factory) {
        factories.put(scheme, factory);
    }

    public static synchronized void unregister(String scheme) {
        factories.remove(scheme);
    }

    /** @return the factory for a name, or null if none is registered. */
    public static synchronized RangeDataSource.Factory get(String scheme) {
        return factories.get(scheme);
    }
}
