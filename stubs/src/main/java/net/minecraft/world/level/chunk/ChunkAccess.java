// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private volatile boolean unsaved;

    public ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
    public abstract void setBlockEntity(BlockEntity blockEntity);
    public abstract void removeBlockEntity(BlockPos pos);
    /**
     * This returns an unmodifiable copy of the stored positions, while the game returns a mutable
     * set that also holds pending block entity positions.
     */
    public Set<BlockPos> getBlockEntitiesPos() { return Set.copyOf(blockEntities.keySet()); }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
}
