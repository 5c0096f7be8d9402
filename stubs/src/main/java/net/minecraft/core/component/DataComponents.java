// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core.component;

import java.util.function.BiFunction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            (value, registries) -> value.copyTag(), (tag, registries) -> CustomData.of((CompoundTag) tag));
    /**
     * Decoding accepts any number here, while the game's codec for this component rejects sizes
     * outside 1 to 99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            (value, registries) -> IntTag.valueOf(value), (tag, registries) -> ((NumericTag) tag).getAsInt());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponents::encodeText, DataComponents::decodeText);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", DataComponents::encodeText, DataComponents::decodeText);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
            ItemContainerContents::save, (tag, registries) -> ItemContainerContents.load((ListTag) tag, registries));

    private static Tag encodeText(Component text, HolderLookup.Provider registries) {
        return StringTag.valueOf(Component.Serializer.toJson(text, registries));
    }

    private static Component decodeText(Tag tag, HolderLookup.Provider registries) {
        return Component.Serializer.fromJson(tag.getAsString(), registries);
    }

    private static <T> DataComponentType<T> register(String name, BiFunction<T, HolderLookup.Provider, Tag> encoder,
                                                     BiFunction<Tag, HolderLookup.Provider, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>() {
            @Override public boolean isTransient() { return false; }
            @Override public Tag encodeValue(T value, HolderLookup.Provider registries) { return encoder.apply(value, registries); }
            @Override public T decodeValue(Tag tag, HolderLookup.Provider registries) { return decoder.apply(tag, registries); }
            @Override public String toString() { return "minecraft:" + name; }
        };
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
