// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
    MinecraftServer getServer();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean isMoving);
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity);
    default boolean addFreshEntity(Entity entity) { return false; }
    void scheduleTick(BlockPos pos, Block block, int delay);
}
