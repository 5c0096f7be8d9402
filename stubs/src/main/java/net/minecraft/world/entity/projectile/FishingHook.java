// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.projectile;

import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Entity {
    private final Random random = new Random();
    @Nullable private Entity owner;
    private int nibble;
    private int timeUntilHooked;
    private final int luck;
    private final int lureSpeed;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) { this(type, level, 0, 0); }

    private FishingHook(EntityType<? extends FishingHook> type, Level level, int luck, int lureSpeed) {
        super(type, level);
        this.luck = Math.max(0, luck);
        this.lureSpeed = Math.max(0, lureSpeed);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level, luck, lureSpeed);
        this.owner = player;
        setPos(player.getX(), player.getY(), player.getZ());
    }

    @Nullable public Entity getOwner() { return owner; }
    public void setOwner(@Nullable Entity owner) { this.owner = owner; }
    @Nullable public Player getPlayerOwner() { return owner instanceof Player player ? player : null; }

    /** The hook waits in the water until a fish bites; a bite lasts 20 to 40 ticks. */
    @Override public void tick() {
        super.tick();
        Player player = getPlayerOwner();
        if (player == null || shouldStopFishing(player)) { discard(); return; }
        if (nibble > 0) {
            if (--nibble == 0) timeUntilHooked = 0;
        } else if (timeUntilHooked > 0) {
            if (--timeUntilHooked == 0) nibble = 20 + random.nextInt(21);
        } else {
            timeUntilHooked = Math.max(20, 100 + random.nextInt(501) - lureSpeed * 100);
        }
    }

    private boolean shouldStopFishing(Player player) {
        // The game also stops fishing when the player holds no fishing rod in either hand. This
        // stub checks only removal, death and distance.
        return player.isRemoved() || !player.isAlive() || distanceToSqr(player) > 1024.0;
    }

    public int retrieve(ItemStack rod) {
        Player player = getPlayerOwner();
        if (level().isClientSide || player == null || shouldStopFishing(player)) return 0;
        int damage = 0;
        ItemFishedEvent event = null;
        if (nibble > 0) {
            List<ItemStack> loot = List.of(new ItemStack(catchFish()));
            event = new ItemFishedEvent(loot, 1, this);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                discard();
                return event.getRodDamage();
            }
            // The catch reaches the player (the game flies it to them as an item entity, picked up on a later tick,
            // so the event's stacks are still full when retrieve returns).
            for (ItemStack stack : loot) {
                ItemStack caught = stack.copy();
                if (!player.getInventory().add(caught)) player.drop(caught, false);
            }
            // No experience is given here. The game also spawns an experience orb worth 1 to 6
            // with each catch.
            damage = 1;
        }
        discard();
        return event == null ? damage : event.getRodDamage();
    }

    /** The game's fish loot table: cod 60, salmon 25, tropical fish 2, pufferfish 13 . */
    private Item catchFish() {
        // Luck never enters the roll. The game's fishing loot table also yields junk and treasure,
        // and weighs them by luck.
        int roll = random.nextInt(100);
        if (roll < 60) return Items.COD;
        if (roll < 85) return Items.SALMON;
        if (roll < 98) return Items.PUFFERFISH;
        return Items.TROPICAL_FISH;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
