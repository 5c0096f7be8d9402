// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkDataEvent extends Event {
    private final ChunkAccess chunk;
    private final LevelAccessor level;
    private final CompoundTag data;

    public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
        this.chunk = chunk;
        this.level = level;
        this.data = data;
    }

    public ChunkAccess getChunk() { return chunk; }
    public LevelAccessor getLevel() { return level; }
    public CompoundTag getData() { return data; }

    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) { super(chunk, level, data); }
    }
}
