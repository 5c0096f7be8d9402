// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

// Chunk NBT of the stand-in: "blocks" lists every non-air state as {x, y, z, Name, Properties},
// "block_entities" every block entity saved with its id and position.
public class ChunkSerializer {
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", level.getMinBuildHeight() >> 4);
        tag.putInt("zPos", pos.z);
        tag.putLong("LastUpdate", level.getGameTime());
        // Always written as full, whatever state the chunk is in; Minecraft writes the chunk's own
        // persisted status here.
        tag.putString("Status", "minecraft:full");
        ListTag blocks = new ListTag();
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++)
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++)
                for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
                    BlockState state = chunk.getBlockState(new BlockPos(x, y, z));
                    if (state.isAir()) continue;
                    CompoundTag entry = writeState(state);
                    entry.putInt("x", x);
                    entry.putInt("y", y);
                    entry.putInt("z", z);
                    blocks.add(entry);
                }
        tag.put("blocks", blocks);
        ListTag blockEntities = new ListTag();
        for (BlockPos at : chunk.getBlockEntitiesPos()) {
            BlockEntity blockEntity = chunk.getBlockEntity(at);
            if (blockEntity != null) blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }

    /**
     * Places the listed states and block entities into a new LevelChunk and reads nothing else
     * from the tag; Minecraft's reader decodes paletted sections and also restores the status,
     * heightmaps, light and biomes.
     */
    public static LevelChunk read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, pos);
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            chunk.setBlockState(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")), readState(entry), false);
        }
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag entry = blockEntities.getCompound(i);
            BlockPos at = new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(at, chunk.getBlockState(at), entry, level.registryAccess());
            if (blockEntity != null) chunk.setBlockEntity(blockEntity);
        }
        chunk.setUnsaved(false);
        return chunk;
    }

    private static BlockState readState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) state = setValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
}
