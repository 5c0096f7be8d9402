// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource {
    // The chunk if it is loaded, never loading or creating one.
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);
    public abstract BlockGetter getLevel();
}
