// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public boolean hasInfiniteMaterials() { return isCreative(); }

    public Inventory getInventory() { return inventory; }
    public GameProfile getGameProfile() { return gameProfile; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {}

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public OptionalInt openMenu(@Nullable MenuProvider menu) { return OptionalInt.empty(); }

    /** NeoForge: opens a menu whose client half is built from the extra data; only a server player opens one. */
    public OptionalInt openMenu(@Nullable MenuProvider menu, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return openMenu(menu); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /** Stand-in without trader levels and xp: a merchant's offers for the open merchant menu; only a server player sends them. */
    public void sendMerchantOffers(int containerId, MerchantOffers offers) {}

    public boolean canInteractWithBlock(BlockPos pos, double distance) {
        // Reach is a fixed 4.5 here and is measured from the feet to the block's center. The game
        // takes reach from the player's block interaction range attribute and measures from the
        // eyes to the nearest point of the block's box.
        double reach = 4.5 + distance;
        return position().distanceToSqr(Vec3.atCenterOf(pos)) < reach * reach;
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        ItemStack before = stack.copy();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            if (hasInfiniteMaterials() && stack == getItemInHand(hand) && stack.getCount() < before.getCount()) stack.setCount(before.getCount());
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            if (hasInfiniteMaterials()) stack = before;
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty() && !hasInfiniteMaterials()) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // The item spawns at rest, with no pickup delay, and includeThrowerName is ignored. The
        // game throws the item forward, delays its pickup by 40 ticks and records the player as
        // thrower when that flag is set.
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        if (!level().isClientSide) level().addFreshEntity(entity);
        return entity;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Every slot other than the two hands reads armor by the slot's index, and the body slot
        // does too. The game gives an empty stack for a slot that is not humanoid armor.
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the inventory and the selected slot are kept here. The game's player also saves
        // experience, abilities, score, food and the ender chest.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
