/*
 * Wraps the crafting result slot's checkTakeAchievements to credit a server player with
 * "craft_item" for the taken item, using the slot's removeCount as the amount.
 */
package de.norvovex.kuronomics.jobs.mixin;

import de.norvovex.kuronomics.jobs.JobService;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * The count and item are read before the original call, so the credit reflects the stack as it was
 * taken; a zero count or a non-server player earns nothing, and the position and tool are the
 * player's own position and main-hand item.
 */
@Mixin(net.minecraft.world.inventory.ResultSlot.class) public abstract class CraftingMixin { @Shadow @Final private net.minecraft.world.entity.player.Player player; @Shadow private int removeCount; @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "checkTakeAchievements") private void work(net.minecraft.world.item.ItemStack stack, com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original) { int amount = removeCount; var item = stack.getItem(); original.call(stack); if (amount > 0 && player instanceof net.minecraft.server.level.ServerPlayer p) JobService.get(p.server).completed(p, "craft_item", item, p.blockPosition(), p.getMainHandItem(), amount, true); } }
