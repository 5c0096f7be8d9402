// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// Block states are kept sparsely (absent means air), block entities by position.
public class LevelChunk extends ChunkAccess {
    final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    // Returns the replaced state, or null when nothing changed.
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state.isAir()) states.remove(key);
        else states.put(key, state);
        Block block = state.getBlock();
        if (!level.isClientSide) old.onRemove(level, key, state, isMoving);
        else if (!old.is(block) && old.hasBlockEntity()) removeBlockEntity(key);
        // Unlike the game, the new state's onPlace is never called here, and no heightmaps, light
        // or tickers are updated.
        if (!getBlockState(key).is(block)) return null;
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(key);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(key, state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    /**
     * The game's getBlockEntity(pos) never creates an entity, but this one creates a missing
     * entity, and after dropping a removed one it may create a new one where the game returns
     * null.
     */
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (blockEntity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            }
        }
        return blockEntity;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) { setBlockEntity(blockEntity); }

    @Override public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Unlike the game, this does not check the entity's type with isValid against the state.
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Override public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) blockEntity.setRemoved();
    }
}
