/*
 * Wraps LivingEntity.die and credits "kill_entity", amount one, to the server player that is the
 * damage source's entity.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(net.minecraft.world.entity.LivingEntity.class) public abstract class DeathMixin { @Shadow protected boolean dead;
    /**
     * The dead flag is compared before and after the call, so only the call that turns false into
     * true pays; dying again while already dead, or a death without a player source, earns
     * nothing.
     */
    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "die") private void work(net.minecraft.world.damagesource.DamageSource damage, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original) { boolean wasDead = dead; original.call(damage); var entity = (net.minecraft.world.entity.LivingEntity)(Object)this; if (!wasDead && dead && damage.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) JobService.get(p.server).completed(p, "kill_entity", entity.getType(), entity.blockPosition(), p.getMainHandItem(), 1, true); }
}
