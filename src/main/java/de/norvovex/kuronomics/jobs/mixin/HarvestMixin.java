/*
 * Wraps ServerPlayerGameMode.useItemOn to credit "harvest_crop" when a player uses an item on a
 * mature, job-relevant crop and the block then changes.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobActions;
import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.server.level.ServerPlayerGameMode.class)
public abstract class HarvestMixin {
    /**
     * Relevance, maturity and the tool copy are all taken from the state before the call, and the
     * credited block is the earlier one. Payment needs a consumed action and a changed state at
     * the position, so a consumed click that leaves the block state identical earns nothing.
     */
    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "useItemOn") private net.minecraft.world.InteractionResult work(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit, com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.world.InteractionResult> original) { var state = level.getBlockState(hit.getBlockPos()); JobService jobs = JobService.get(player.server); boolean relevant = jobs.relevant(player, "harvest_crop", state.getBlock()) && JobActions.mature(state); var tool = relevant ? stack.copy() : net.minecraft.world.item.ItemStack.EMPTY; var result = original.call(player, level, stack, hand, hit); if (relevant && result.consumesAction() && !state.equals(level.getBlockState(hit.getBlockPos()))) jobs.completed(player, "harvest_crop", state.getBlock(), hit.getBlockPos(), tool, 1, true); return result; }
}
