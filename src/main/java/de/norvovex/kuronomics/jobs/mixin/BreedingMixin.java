/*
 * Wraps ServerLevel.addFreshEntity and passes the entity to JobActions.spawned only when the add
 * succeeded, returning the original result unchanged.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobActions;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.server.level.ServerLevel.class) public abstract class BreedingMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "addFreshEntity") private boolean work(net.minecraft.world.entity.Entity entity, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) { boolean result = original.call(entity); if (result) JobActions.spawned(entity); return result; } }
