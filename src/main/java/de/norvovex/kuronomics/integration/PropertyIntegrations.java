/*
 * Creates the PropertyIntegration once, lazily, and caches it for the whole process. The
 * WorldGuard bridge is loaded by name through reflection only when both the worldguard and
 * worldedit mods are present. Any failure while loading it falls back to the unavailable stub.
 */
package de.norvovex.kuronomics.integration;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModList;

public final class PropertyIntegrations {
    private static volatile PropertyIntegration instance;
    private PropertyIntegrations() {}

    public static PropertyIntegration get() {
        // Double-checked locking: the volatile field makes a published instance visible without
        // locking, and once set it is never replaced.
        if (instance != null) return instance;
        synchronized (PropertyIntegrations.class) {
            if (instance == null) instance = create();
            return instance;
        }
    }

    private static PropertyIntegration create() {
        // Both mods must be loaded; if either is missing, the bridge class is never loaded.
        if (!ModList.get().isLoaded("worldguard") || !ModList.get().isLoaded("worldedit")) return new UnavailablePropertyIntegration();
        try {
            Class<?> bridge = Class.forName("de.norvovex.kuronomics.integration.worldguard.WorldGuardIntegration",
                    true, PropertyIntegrations.class.getClassLoader());
            return (PropertyIntegration) bridge.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            LogUtils.getLogger().error("WorldGuard integration unavailable; economy remains enabled", error);
            return new UnavailablePropertyIntegration();
        }
    }
}
