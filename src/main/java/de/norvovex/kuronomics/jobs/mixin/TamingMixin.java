/*
 * Wraps TamableAnimal.tame and credits "tame_entity" to the server player who newly owns the
 * animal.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Payment needs the animal to be untamed before and tame after the call, and its owner UUID to
 * equal the player's, so taming on another player's behalf or re-taming pays nothing.
 */
@Mixin(net.minecraft.world.entity.TamableAnimal.class) public abstract class TamingMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "tame") private void work(net.minecraft.world.entity.player.Player player, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original) { var animal = (net.minecraft.world.entity.TamableAnimal)(Object)this; boolean tamed = animal.isTame(); original.call(player); if (!tamed && animal.isTame() && player instanceof net.minecraft.server.level.ServerPlayer p && p.getUUID().equals(animal.getOwnerUUID())) JobService.get(p.server).completed(p, "tame_entity", animal.getType(), animal.blockPosition(), p.getMainHandItem(), 1, true); } }
