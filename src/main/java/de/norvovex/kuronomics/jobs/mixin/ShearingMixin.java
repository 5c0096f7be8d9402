/*
 * Wraps ShearsItem.interactLivingEntity to credit "shear_entity" to a server player for whom the
 * entity type is job-relevant, provided the shearing consumed the action.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The shears are copied before the call so the reported tool is the item as held before cutting;
 * players with no relevant job take the plain call.
 */
@Mixin(net.minecraft.world.item.ShearsItem.class) public abstract class ShearingMixin { @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "interactLivingEntity") private net.minecraft.world.InteractionResult work(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.InteractionHand hand, com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.world.InteractionResult> original) { if (player instanceof net.minecraft.server.level.ServerPlayer employed && JobService.get(employed.server).relevant(employed, "shear_entity", entity.getType())) { var tool = stack.copy(); var result = original.call(stack, player, entity, hand); if (player instanceof net.minecraft.server.level.ServerPlayer p && result.consumesAction()) JobService.get(p.server).completed(p, "shear_entity", entity.getType(), entity.blockPosition(), tool, 1, true); return result; } return original.call(stack, player, entity, hand); } }
