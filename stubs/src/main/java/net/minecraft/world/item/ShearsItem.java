// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike the game's shears, these neither mine faster nor take durability damage.
 */
public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        if (entity instanceof Shearable target && target.readyForShearing()) {
            if (!entity.level().isClientSide) target.shear(SoundSource.PLAYERS);
            return InteractionResult.sidedSuccess(entity.level().isClientSide);
        }
        return InteractionResult.PASS;
    }
}
