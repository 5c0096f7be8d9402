/*
 * Keeps a persistent table of work zones sorted by name, each linking a name to a region's
 * dimension, region name and a binding string copied from the region when the mapping was made.
 * Creation and validation resolve regions through PropertyIntegrations, and validation fails once
 * the region's current binding no longer equals the stored one. Zone checks for a position go
 * through matches, which keeps only the requested zones in the caller's dimension and asks a
 * predicate about each. Every change marks the data dirty so save writes it under "zones" and load
 * rebuilds the map.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.economy.data.FinancialSavedData;
import de.norvovex.kuronomics.integration.PropertyIntegrations;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Stores named WorkZone mappings to WorldGuard regions. */
public final class WorkZones extends FinancialSavedData {
    public static final String UNAVAILABLE = "WorldGuard is not installed; WorkZone constraints are unavailable.";
    public record Zone(String name, String dimension, String region, String binding) {}
    /**
     * The TreeMap keeps keys in name order, so all() and save list zones alphabetically.
     */
    private final Map<String, Zone> zones = new TreeMap<>();

    public static WorkZones get(MinecraftServer server) {
        // There is one store per server, held in the overworld's data storage; the first call
        // either loads the saved data through load or starts empty through the constructor.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(WorkZones::new, WorkZones::load), "kuronomics_workzones");
    }

    /**
     * Returns an unmodifiable snapshot, so later creates or deletes do not show up in a list
     * already handed out.
     */
    public Collection<Zone> all() { return List.copyOf(zones.values()); }
    public Zone require(String name) {
        Zone zone = zones.get(name);
        if (zone == null) throw new IllegalArgumentException("Unknown WorkZone '" + name + "'");
        return zone;
    }
    public void validate(MinecraftServer server, String name) {
        Zone zone = require(name);
        // The stored dimension string is parsed back into a level key; getLevel returns null for a
        // dimension that is not loaded, and that case is reported below.
        ServerLevel level = server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(zone.dimension())));
        if (level == null) throw new IllegalArgumentException("WorkZone '" + name + "': dimension unavailable");
        var region = PropertyIntegrations.get().require(level, zone.region());
        if (!region.binding().equals(zone.binding())) throw new IllegalArgumentException("WorkZone '" + name + "': region geometry changed; recreate its mapping");
    }
    /** Maps an explicitly named WorldGuard region; the dimension is taken from the region. */
    public void create(ServerLevel level, String name, String region) {
        // A name must start with a lowercase letter, digit or underscore and may then also contain
        // dots and hyphens, so "mine_1" passes while "Mine" and ".x" fail.
        if (!name.matches("[a-z0-9_][a-z0-9_.-]*")) throw new IllegalArgumentException("Use a lowercase WorkZone name without spaces.");
        var integration = PropertyIntegrations.get();
        if (!integration.available()) throw new IllegalStateException(UNAVAILABLE);
        // Availability is checked first, so without the integration even a duplicate name fails
        // with UNAVAILABLE.
        if (zones.containsKey(name)) throw new IllegalArgumentException("WorkZone already exists: " + name);
        var found = integration.require(level, region);
        // The dimension and region name are taken from the resolved region rather than from level.
        zones.put(name, new Zone(name, found.dimension(), found.name(), found.binding()));
        setDirty();
    }
    /**
     * Calling require first makes an unknown name throw instead of being ignored, and in that case
     * nothing is marked dirty.
     */
    public void delete(String name) { require(name); zones.remove(name); setDirty(); }
    public boolean contains(ServerLevel level, net.minecraft.core.BlockPos pos, java.util.List<String> names) { return matches(level, names, z -> PropertyIntegrations.get().containsRegion(level, z.region(), z.binding(), pos)); }
    public boolean matches(ServerLevel level, java.util.List<String> names, java.util.function.Predicate<Zone> contains) {
        // Without the integration no list of names matches, whatever the predicate would say.
        if (!PropertyIntegrations.get().available()) return false;
        String dimension = level.dimension().location().toString();
        // Unknown names and zones from other dimensions are skipped, and the first zone that
        // passes returns true; an empty list gives false.
        for (String name : names) { var zone = zones.get(name); if (zone != null && zone.dimension().equals(dimension) && contains.test(zone)) return true; }
        return false;
    }

    /**
     * Each zone becomes a compound with four string fields, added in name order.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Zone zone : zones.values()) { CompoundTag entry = new CompoundTag(); entry.putString("name", zone.name()); entry.putString("dimension", zone.dimension()); entry.putString("region", zone.region()); entry.putString("binding", zone.binding()); list.add(entry); }
        tag.put("zones", list); return tag;
    }
    private static WorkZones load(CompoundTag tag, HolderLookup.Provider lookup) {
        WorkZones store = new WorkZones();
        // Type 10 selects compound entries; if two entries share a name, the later one replaces
        // the earlier.
        for (Tag raw : tag.getList("zones", 10)) { CompoundTag entry = (CompoundTag) raw; Zone zone = new Zone(entry.getString("name"), entry.getString("dimension"), entry.getString("region"), entry.getString("binding")); store.zones.put(zone.name(), zone); }
        return store;
    }
}
