// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.animal;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends LivingEntity {
    private int age;
    private int inLove;
    @Nullable private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public abstract boolean isFood(ItemStack stack);

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return getAge() < 0; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }

    public void ageUp(int seconds) {
        int grown = getAge() + seconds * 20;
        setAge(getAge() < 0 ? Math.min(grown, 0) : grown);
    }

    public static int getSpeedUpSecondsWhenFeeding(int ticksUntilAdult) { return (int) (ticksUntilAdult / 20 * 0.1F); }

    /**
     * Love time keeps counting down whatever the age, whereas the game's Animal clears it while
     * the age is not zero.
     */
    @Override public void tick() {
        super.tick();
        if (age < 0) age++;
        else if (age > 0) age--;
        if (inLove > 0) inLove--;
    }

    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack)) return InteractionResult.PASS;
        if (!level().isClientSide && getAge() == 0 && canFallInLove()) {
            usePlayerItem(player, hand, stack);
            setInLove(player);
            return InteractionResult.SUCCESS;
        }
        if (isBaby()) {
            usePlayerItem(player, hand, stack);
            ageUp(getSpeedUpSecondsWhenFeeding(-getAge()));
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return level().isClientSide ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    protected void usePlayerItem(Player player, InteractionHand hand, ItemStack stack) { stack.consume(1, player); }

    public boolean canFallInLove() { return inLove <= 0; }

    public void setInLove(@Nullable Player player) {
        inLove = 600;
        if (player != null) loveCause = player.getUUID();
    }

    public int getInLoveTime() { return inLove; }
    public void setInLoveTime(int inLove) { this.inLove = inLove; }
    public boolean isInLove() { return inLove > 0; }

    public void resetLove() {
        inLove = 0;
        loveCause = null;
    }

    @Nullable public ServerPlayer getLoveCause() {
        if (loveCause == null || !(level() instanceof ServerLevel serverLevel)) return null;
        for (ServerPlayer player : serverLevel.players()) if (player.getUUID().equals(loveCause)) return player;
        return null;
    }

    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
        tag.putInt("InLove", inLove);
        if (loveCause != null) tag.putUUID("LoveCause", loveCause);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
        inLove = tag.getInt("InLove");
        loveCause = tag.hasUUID("LoveCause") ? tag.getUUID("LoveCause") : null;
    }
}
