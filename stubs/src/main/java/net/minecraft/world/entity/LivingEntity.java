// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    @Nullable private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Fixed at 20 here, where the game reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public boolean isBaby() { return false; }

    /**
     * No armor, invulnerability ticks or other damage reduction apply here, unlike the game.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) return false;
        lastDamageSource = source;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void kill() { hurt(new DamageSource(null), Float.MAX_VALUE); }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        lastDamageSource = source;
        // Non-players are removed at once here; the game waits for the death animation to finish.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(Entity.RemovalReason.KILLED);
    }

    @Nullable public DamageSource getLastDamageSource() { return lastDamageSource; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", getHealth()); }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Stores the saved value without clamping; the game passes it through setHealth.
        if (tag.contains("Health", 99)) health = tag.getFloat("Health");
    }
}
