// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

// Keeps its chunks in memory (created empty on first use) and the scheduled block ticks.
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64, HEIGHT = 384;
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<ScheduledTick> blockTicks = new ArrayList<>();
    private long gameTime;
    private long tickOrder;

    private record ScheduledTick(BlockPos pos, Block block, long triggerTick, long order) {}

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return getServer().getGameRules(); }
    public RegistryAccess registryAccess() { return getServer().registryAccess(); }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }

    /**
     * Fixed at -64 to 320 for every dimension in this stub; Minecraft takes the range from the
     * dimension type.
     */
    public int getMinBuildHeight() { return MIN_Y; }
    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    /**
     * Any position inside the build height counts as loaded here, unlike Minecraft, which checks
     * for a loaded chunk.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    public abstract ChunkSource getChunkSource();

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    // The chunk if it has been created (used), else null.
    public LevelChunk getLoadedChunk(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    protected Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    protected void addLoadedChunk(LevelChunk chunk) { chunks.put(ChunkPos.asLong(chunk.getPos().x, chunk.getPos().z), chunk); }

    @Override public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos); }
    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).addAndRegisterBlockEntity(blockEntity);
    }
    public void removeBlockEntity(BlockPos pos) { if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos); }
    public void blockEntityChanged(BlockPos pos) { if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true); }

    /**
     * Besides the piston bit, only UPDATE_NEIGHBORS has an effect here; Minecraft also sends
     * client updates and shape updates.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    /**
     * Always leaves air and plays no break effect, unlike Minecraft, which leaves the fluid's own
     * block when one is present.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null, entity, ItemStack.EMPTY);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : UPDATE_ORDER) {
            BlockPos neighbor = pos.relative(direction);
            if (!isOutsideBuildHeight(neighbor)) getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick tick : blockTicks) if (tick.pos().equals(key) && tick.block() == block) return;
        blockTicks.add(new ScheduledTick(key, block, gameTime + delay, tickOrder++));
    }

    // One game tick of this level's time: advances the game time and runs the block ticks now due.
    public void tickBlocks() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        blockTicks.removeIf(tick -> tick.triggerTick() <= gameTime && due.add(tick));
        due.sort(Comparator.comparingLong(ScheduledTick::triggerTick).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block()) && this instanceof ServerLevel server) state.tick(server, tick.pos(), random);
        }
    }

    /**
     * Does nothing in this stub; Minecraft plays the sound to nearby players.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /**
     * Releases nothing here; Minecraft closes its chunk source.
     */
    @Override public void close() throws IOException {}
}
