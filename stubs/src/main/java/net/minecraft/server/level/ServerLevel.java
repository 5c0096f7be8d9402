// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PoiManager poiManager = new PoiManager(this);
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, storageFolder(dimension, server.getWorldPath(LevelResource.ROOT)));
    }

    /** Where a dimension keeps its files: the world folder for the overworld, dimensions/<namespace>/<path> otherwise. */
    private static Path storageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    public PoiManager getPoiManager() { return poiManager; }

    public DimensionDataStorage getDataStorage() { return chunkSource.getDataStorage(); }

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public float getSharedSpawnAngle() { return spawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }

    /** The stand-in world is all plains. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")));
    }

    public List<ServerPlayer> players() { return players; }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    @Override public boolean addFreshEntity(Entity entity) {
        // Posts no EntityJoinLevelEvent, which NeoForge fires when the game adds an entity, so
        // listeners here cannot cancel the join.
        if (entity.isRemoved()) return false;
        for (Entity existing : getAllEntities()) if (existing == entity || existing.getUUID().equals(entity.getUUID())) return false;
        if (entity instanceof ServerPlayer player) players.add(player); else entities.add(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); }

    public void removePlayerImmediately(ServerPlayer player) { players.remove(player); }

    public void tick(BooleanSupplier hasTimeLeft) {
        // Advances no day time or weather and ticks no chunks, all of which the game's level tick
        // does.
        tickBlocks();
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        for (ServerPlayer player : List.copyOf(players)) player.tick();
    }

    /** Reads every chunk stored for this level; the stand-in keeps all of them loaded. */
    public void loadChunks() {
        for (ChunkPos pos : chunkSource.chunkMap.storedChunks())
            chunkSource.chunkMap.read(pos).join().ifPresent(tag -> addLoadedChunk(ChunkSerializer.read(this, pos, tag)));
    }

    /** Writes every changed chunk (after ChunkDataEvent.Save), then the level's saved data. */
    public void save(boolean flush) {
        // The flush flag is ignored: each chunk write is joined here, while the game's
        // save(ProgressListener, boolean, boolean) waits for pending writes only when flushing.
        for (LevelChunk chunk : List.copyOf(loadedChunks())) {
            if (!chunk.isUnsaved()) continue;
            CompoundTag tag = ChunkSerializer.write(this, chunk);
            NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, this, tag));
            chunkSource.chunkMap.write(chunk.getPos(), tag).join();
            chunk.setUnsaved(false);
        }
        getDataStorage().save();
    }
}
