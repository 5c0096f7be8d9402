// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Filled by the loader with the id of every mod it loads. */
    public void add(String modId) { loaded.add(modId); }
}
