/*
 * Wraps FishingHook.retrieve for server-player owners whose job indexes "fish_item": fishing
 * events raised during the original call collect in JobActions.FISHING, then go with a copy of the
 * rod to JobActions.fished.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobActions;
import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A fresh list is installed for each call and the earlier value is restored in finally, so nested
 * retrievals keep separate lists and the thread-local is cleared even if retrieval throws. The rod
 * is copied before retrieval so the tool matches the rod as it was held. Owners without such a job
 * take the plain call.
 */
@Mixin(net.minecraft.world.entity.projectile.FishingHook.class) public abstract class FishingMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "retrieve") private int work(net.minecraft.world.item.ItemStack rod, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Integer> original) { if (((net.minecraft.world.entity.projectile.FishingHook)(Object)this).getPlayerOwner() instanceof net.minecraft.server.level.ServerPlayer player) { var job = JobService.get(player.server).employment(player); if (job != null && job.index().containsKey("fish_item")) { java.util.List<net.neoforged.neoforge.event.entity.player.ItemFishedEvent> previous = JobActions.FISHING.get(); java.util.ArrayList<net.neoforged.neoforge.event.entity.player.ItemFishedEvent> events = new java.util.ArrayList<>(); JobActions.FISHING.set(events); var tool = rod.copy(); try { int result = original.call(rod); JobActions.fished(events, tool); return result; } finally { if (previous == null) JobActions.FISHING.remove(); else JobActions.FISHING.set(previous); } } return original.call(rod); } return original.call(rod); } }
