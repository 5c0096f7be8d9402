// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

// The client's level: client side, with the registries the server sent; no chunks are sent to it here.
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override public LevelChunk getChunkNow(int chunkX, int chunkZ) { return getLoadedChunk(chunkX, chunkZ); }
        @Override public BlockGetter getLevel() { return ClientLevel.this; }
    };

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.registryAccess = registryAccess;
    }

    @Override public RegistryAccess registryAccess() { return registryAccess; }

    @Override public ChunkSource getChunkSource() { return chunkSource; }
}
