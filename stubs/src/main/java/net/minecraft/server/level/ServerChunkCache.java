// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Has no getChunk, so nothing loads or generates on request, as the game's ServerChunkCache does.
 */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public final ChunkMap chunkMap;
    final ServerLevel level;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, Path storageFolder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, storageFolder);
        File dataFolder = storageFolder.resolve("data").toFile();
        dataFolder.mkdirs();
        this.dataStorage = new DimensionDataStorage(dataFolder, level.getServer().registryAccess());
    }

    @Override public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getLoadedChunk(chunkX, chunkZ);
    }

    @Override public ServerLevel getLevel() { return level; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
