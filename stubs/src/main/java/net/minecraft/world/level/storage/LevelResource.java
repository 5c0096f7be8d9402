// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.storage;

/**
 * Only three of Minecraft's level folders are defined in this stub.
 */
public class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }

    @Override public String toString() { return "/" + id; }
}
