// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.managers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.RegionResultSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionType;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The regions of one world, by lower-case id, held in memory and kept in a JSON file (none: memory only). */
public final class RegionManager {
    private final String name;
    private final Path file;
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public RegionManager(String name, Path file) { this.name = name; this.file = file; }

    public String getName() { return name; }

    public synchronized void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }

    /** Removes the region; the result holds what was removed (empty if nothing). */
    public synchronized Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    public synchronized ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }

    /** A snapshot of all regions by id, the global region included when it exists. */
    public synchronized Map<String, ProtectedRegion> getRegions() { return Collections.unmodifiableMap(new LinkedHashMap<>(regions)); }

    public synchronized ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> applicable = new ArrayList<>();
        ProtectedRegion global = null;
        for (ProtectedRegion region : regions.values()) {
            if (region instanceof GlobalProtectedRegion) global = region;
            else if (region.contains(position)) applicable.add(region);
        }
        return new RegionResultSet(applicable, global);
    }

    /** Replaces the regions in memory with those in the file (none when it does not exist). */
    public synchronized void load() throws StorageException {
        // Clearing before the read means a failed load leaves this manager empty or partly filled,
        // whereas WorldGuard's load replaces its index only after the store has loaded every
        // region.
        regions.clear();
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("regions").entrySet()) addRegion(read(entry.getKey(), entry.getValue().getAsJsonObject()));
        } catch (IOException | RuntimeException failure) {
            throw new StorageException("Failed to load the regions of " + name + " from " + file, failure);
        }
    }

    /** Writes all regions to the file, replacing it in one move. */
    public synchronized void save() throws StorageException {
        if (file == null) return;
        JsonObject all = new JsonObject();
        regions.values().forEach(region -> all.add(region.getId(), write(region)));
        JsonObject root = new JsonObject();
        root.add("regions", all);
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            // Regions are kept here as pretty-printed JSON, while WorldGuard's file store writes
            // YAML, so neither can read the other's file.
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new StorageException("Failed to save the regions of " + name + " to " + file, failure);
        }
    }

    private static JsonObject write(ProtectedRegion region) {
        JsonObject json = new JsonObject();
        json.addProperty("type", region.getType().getName());
        json.addProperty("priority", region.getPriority());
        if (region.getType() == RegionType.CUBOID) {
            json.add("min", vector(region.getMinimumPoint()));
            json.add("max", vector(region.getMaximumPoint()));
        } else if (region.getType() == RegionType.POLYGON) {
            json.addProperty("min-y", region.getMinimumPoint().y());
            json.addProperty("max-y", region.getMaximumPoint().y());
            JsonArray points = new JsonArray();
            region.getPoints().forEach(p -> { JsonArray point = new JsonArray(); point.add(p.x()); point.add(p.z()); points.add(point); });
            json.add("points", points);
        }
        json.add("owners", domain(region.getOwners()));
        json.add("members", domain(region.getMembers()));
        JsonObject flags = new JsonObject();
        // Only these six state flags survive a save and load, and any other flag set on a region
        // is dropped, whereas WorldGuard stores every registered flag along with the region's
        // parent.
        for (StateFlag flag : stateFlags()) if (region.getFlag(flag) != null) flags.addProperty(flag.getName(), region.getFlag(flag).name().toLowerCase(Locale.ROOT));
        json.add("flags", flags);
        return json;
    }

    private static ProtectedRegion read(String id, JsonObject json) {
        ProtectedRegion region = switch (json.get("type").getAsString()) {
            case "cuboid" -> new ProtectedCuboidRegion(id, vector(json.getAsJsonArray("min")), vector(json.getAsJsonArray("max")));
            case "poly2d" -> {
                List<BlockVector2> points = new ArrayList<>();
                for (JsonElement p : json.getAsJsonArray("points")) points.add(BlockVector2.at(p.getAsJsonArray().get(0).getAsInt(), p.getAsJsonArray().get(1).getAsInt()));
                yield new ProtectedPolygonalRegion(id, points, json.get("min-y").getAsInt(), json.get("max-y").getAsInt());
            }
            case "global" -> new GlobalProtectedRegion(id);
            default -> throw new IllegalArgumentException("Unknown region type of " + id + ": " + json.get("type"));
        };
        region.setPriority(json.get("priority").getAsInt());
        region.setOwners(domain(json.getAsJsonObject("owners")));
        region.setMembers(domain(json.getAsJsonObject("members")));
        JsonObject flags = json.getAsJsonObject("flags");
        for (StateFlag flag : stateFlags()) if (flags.has(flag.getName())) region.setFlag(flag, StateFlag.State.valueOf(flags.get(flag.getName()).getAsString().toUpperCase(Locale.ROOT)));
        return region;
    }

    /** Only player UUIDs are kept: nothing here makes name or group entries. */
    private static JsonObject domain(DefaultDomain domain) {
        JsonArray ids = new JsonArray();
        domain.getUniqueIds().forEach(id -> ids.add(id.toString()));
        JsonObject json = new JsonObject();
        json.add("unique-ids", ids);
        return json;
    }

    private static DefaultDomain domain(JsonObject json) {
        DefaultDomain domain = new DefaultDomain();
        for (JsonElement id : json.getAsJsonArray("unique-ids")) domain.addPlayer(UUID.fromString(id.getAsString()));
        return domain;
    }

    private static JsonArray vector(BlockVector3 v) {
        JsonArray json = new JsonArray();
        json.add(v.x()); json.add(v.y()); json.add(v.z());
        return json;
    }

    private static BlockVector3 vector(JsonArray json) { return BlockVector3.at(json.get(0).getAsInt(), json.get(1).getAsInt(), json.get(2).getAsInt()); }

    private static List<StateFlag> stateFlags() {
        return List.of(Flags.BUILD, Flags.INTERACT, Flags.BLOCK_BREAK, Flags.BLOCK_PLACE, Flags.DAMAGE_ANIMALS, Flags.CHEST_ACCESS);
    }
}
