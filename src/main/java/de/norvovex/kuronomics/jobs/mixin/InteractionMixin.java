/*
 * Wraps Player.interactOn so that a server player feeding a job-relevant entity earns
 * "feed_animal" once the interaction visibly affects an animal.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Love state, age and health are captured before the call. Credit needs a consumed action, an
 * Animal target, a smaller stack in that hand than the copy, and at least one effect: newly in
 * love, a negative age that rose (for example from -1000 to -800), or higher health. Relevant
 * targets that are not Animal never pay.
 */
@Mixin(net.minecraft.world.entity.player.Player.class) public abstract class InteractionMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "interactOn") private net.minecraft.world.InteractionResult work(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand, com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.world.InteractionResult> original) { if ((Object)this instanceof net.minecraft.server.level.ServerPlayer p) { JobService jobs = JobService.get(p.server); boolean feed = jobs.relevant(p, "feed_animal", target.getType()); if (!feed) return original.call(target, hand); var tool = p.getItemInHand(hand).copy(); boolean love = (Object)target instanceof net.minecraft.world.entity.animal.Animal a && a.isInLove(); int age = (Object)target instanceof net.minecraft.world.entity.animal.Animal a ? a.getAge() : 0; float health = (Object)target instanceof net.minecraft.world.entity.LivingEntity l ? l.getHealth() : 0; var result = original.call(target, hand); if (result.consumesAction() && feed && (Object)target instanceof net.minecraft.world.entity.animal.Animal a && ((!love && a.isInLove()) || (age < 0 && a.getAge() > age) || a.getHealth() > health) && p.getItemInHand(hand).getCount() < tool.getCount()) jobs.completed(p, "feed_animal", target.getType(), target.blockPosition(), tool, 1, true); return result; } return original.call(target, hand); } }
