// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemStack.class);
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byId(buffer.readVarInt());
            ItemStack stack = new ItemStack(item, count);
            // This stub carries components as NBT from writeComponents; Minecraft sends the
            // component patch through each type's stream codec, so the two byte layouts differ.
            CompoundTag components = buffer.readNbt();
            if (components != null) stack.readComponents(components, buffer.registryAccess());
            return stack;
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) { buffer.writeVarInt(0); return; }
            buffer.writeVarInt(stack.getCount());
            buffer.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
            buffer.writeNbt(stack.writeComponents(buffer.registryAccess()));
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buffer);
            // Minecraft throws a DecoderException here, and an EncoderException on encode, rather
            // than IllegalStateException.
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return stack;
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    };

    private final Item item;
    private int count;
    /** Changes against the item's default components: a value, or empty for a removed component. */
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.patch = new LinkedHashMap<>();
    }

    private ItemStack(ItemLike item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this(item, count);
        this.patch.putAll(patch);
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.patch = new LinkedHashMap<>();
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public void grow(int amount) { setCount(getCount() + amount); }
    public void shrink(int amount) { grow(-amount); }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.hasInfiniteMaterials())) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, patch); }

    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count, patch); }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Minecraft also treats a damaged damageable stack as not stackable; this stub checks only the
     * max stack size.
     */
    public boolean isStackable() { return getMaxStackSize() > 1; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(DataComponentType<? extends T> type) {
        if (item == null) return null;
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return (T) item.components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (item == null) return null;
        T previous = (T) get(type);
        if (value == null) {
            remove(type);
            return previous;
        }
        if (Objects.equals(item.components.get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T remove(DataComponentType<? extends T> type) {
        if (item == null) return null;
        T previous = (T) get(type);
        if (item.components.containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide) return CommonHooks.onPlaceItemIntoWorld(context);
        // On the client Minecraft first returns PASS for a player who may not build in adventure
        // mode and awards the item-used stat afterwards; this stub does neither.
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, entity, hand);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Minecraft also styles the name by rarity and adds lines for components such as
        // enchantments and attributes, plus the item id under advanced tooltips; this stub adds
        // none.
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        if (first == second) return true;
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) { return first.getItem() == second.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return first.patch.equals(second.patch);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        if (count != 1) tag.putInt("count", count);
        if (!patch.isEmpty()) tag.put("components", writeComponents(registries));
        return tag;
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (!(prefix instanceof CompoundTag target)) throw new IllegalStateException("Not a map: " + prefix);
        CompoundTag result = target.copy();
        CompoundTag saved = (CompoundTag) save(registries);
        for (String key : saved.getAllKeys()) result.put(key, saved.get(key));
        return result;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        try {
            if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Not a map: " + tag);
            ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
            if (id == null) throw new IllegalArgumentException("Not a valid resource location: " + compound.getString("id"));
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty()) throw new IllegalArgumentException("Unknown registry key in " + BuiltInRegistries.ITEM.key() + ": " + id);
            if (item.get() == Items.AIR) throw new IllegalArgumentException("Item must not be minecraft:air");
            int count = compound.contains("count", 99) ? compound.getInt("count") : 1;
            if (count < 1 || count > Item.ABSOLUTE_MAX_STACK_SIZE) throw new IllegalArgumentException("Value " + count + " outside of range [1:99]");
            ItemStack stack = new ItemStack(item.get(), count);
            if (compound.contains("components", Tag.TAG_COMPOUND)) stack.readComponents(compound.getCompound("components"), registries);
            return Optional.of(stack);
        } catch (RuntimeException exception) {
            LOGGER.error("Tried to load invalid item: '{}'", exception.getMessage());
            return Optional.empty();
        }
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag writeComponents(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        patch.forEach((type, value) -> {
            if (type.isTransient()) return;
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (value.isPresent()) tag.put(key, ((DataComponentType) type).encodeValue(value.get(), registries));
            else tag.put("!" + key, new CompoundTag());
        });
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void readComponents(CompoundTag tag, HolderLookup.Provider registries) {
        for (String key : tag.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation id = ResourceLocation.parse(removed ? key.substring(1) : key);
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) throw new IllegalArgumentException("No component with type: '" + id + "'");
            if (removed) remove(type);
            else set(type, type.decodeValue(tag.get(key), registries));
        }
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
