/*
 * Wraps CommonHooks.onPlaceItemIntoWorld for server players whose job indexes "place_block" or
 * "plant_crop". It gathers placement events in JobActions.PLACEMENTS during the original call and
 * passes them, with a copy of the held item, to JobActions.placed when the action was consumed.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobActions;
import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The held item is copied before placement uses it up. Each call gets its own list, and finally
 * restores the earlier value or clears the thread-local, so nested placements do not share events
 * and an exception leaves no list behind.
 */
@Mixin(net.neoforged.neoforge.common.CommonHooks.class) public abstract class PlacementMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "onPlaceItemIntoWorld") private static net.minecraft.world.InteractionResult work(net.minecraft.world.item.context.UseOnContext context, com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.world.InteractionResult> original) { if (context.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player) { var job = JobService.get(player.server).employment(player); if (job == null || (!job.index().containsKey("place_block") && !job.index().containsKey("plant_crop"))) return original.call(context); java.util.List<net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent> previous = JobActions.PLACEMENTS.get(); java.util.ArrayList<net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent> events = new java.util.ArrayList<>(); JobActions.PLACEMENTS.set(events); var tool = context.getItemInHand().copy(); try { var result = original.call(context); if (result.consumesAction()) JobActions.placed(player, events, tool); return result; } finally { if (previous == null) JobActions.PLACEMENTS.remove(); else JobActions.PLACEMENTS.set(previous); } } return original.call(context); } }
