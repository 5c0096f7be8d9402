/*
 * Forces the loaded chunk that holds a block position to storage right away, on the server thread,
 * and blocks until the write finishes.
 */
package de.norvovex.kuronomics.economy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

/** Writes the loaded chunk holding a shop to storage immediately. */
public final class ShopChunkPersistence {
    public static void save(ServerLevel level, BlockPos position) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException(
                "Shop checkpoint off server thread");
        FinancialWriter.await(level.getServer());
        // Shifting right by four turns block coordinates into chunk coordinates, e.g. x 33 gives
        // chunk 2 and x -1 gives chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null) throw new IllegalStateException("The shop chunk is no longer loaded");
        CompoundTag snapshot = ChunkSerializer.write(level, chunk);
        // Posting the save event lets other listeners add their data to the snapshot before it is
        // written, as on a normal chunk save.
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level, snapshot));
        // join blocks until the chunk write completes, so the caller continues only once the chunk
        // is stored.
        level.getChunkSource().chunkMap.write(chunk.getPos(), snapshot).join();
    }

    private ShopChunkPersistence() {}
}
