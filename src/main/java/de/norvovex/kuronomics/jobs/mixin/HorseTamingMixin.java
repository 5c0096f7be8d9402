/*
 * Wraps AbstractHorse.tameWithName and credits "tame_entity" to a server player when the call
 * succeeds and the horse goes from untamed to tamed.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The tamed flag is read before the call, so taming an already tamed horse pays nothing; the tool
 * reported is the player's current main-hand item.
 */
@Mixin(net.minecraft.world.entity.animal.horse.AbstractHorse.class) public abstract class HorseTamingMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "tameWithName") private boolean work(net.minecraft.world.entity.player.Player player, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) { var horse = (net.minecraft.world.entity.animal.horse.AbstractHorse)(Object)this; boolean tamed = horse.isTamed(); boolean result = original.call(player); if (!tamed && result && horse.isTamed() && player instanceof net.minecraft.server.level.ServerPlayer p) JobService.get(p.server).completed(p, "tame_entity", horse.getType(), horse.blockPosition(), p.getMainHandItem(), 1, true); return result; } }
