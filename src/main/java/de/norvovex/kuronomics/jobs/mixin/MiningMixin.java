/*
 * Wraps ServerPlayerGameMode.destroyBlock. When the block really changes, breaks that are relevant
 * to "break_block" or "harvest_crop" go to JobActions.broken, and other natural-block breaks clear
 * that position in PlacedWorkBlocks.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobActions;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.jobs.PlacedWorkBlocks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(net.minecraft.server.level.ServerPlayerGameMode.class)
public abstract class MiningMixin {
    @Shadow @Final protected net.minecraft.server.level.ServerPlayer player;
    /**
     * The old state and a copy of the tool are taken before destruction, because afterwards the
     * block is gone. The else belongs to the inner if, so the PlacedWorkBlocks removal runs only
     * for successful, state-changing breaks that were not relevant.
     */
    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "destroyBlock") private boolean work(net.minecraft.core.BlockPos pos, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) { var before = player.serverLevel().getBlockState(pos); JobService service = JobService.get(player.server); boolean relevant = service.relevant(player, "break_block", before.getBlock()) || service.relevant(player, "harvest_crop", before.getBlock()); var tool = relevant ? player.getMainHandItem().copy() : net.minecraft.world.item.ItemStack.EMPTY; boolean result = original.call(pos); if (result && !player.serverLevel().getBlockState(pos).equals(before)) if (relevant) JobActions.broken(player, pos, before, tool); else if (service.registry().naturalBlocks().contains(before.getBlock())) PlacedWorkBlocks.get(player.serverLevel()).removed(pos); return result; }
}
