// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Stand-in without component predicates: an item and a count a trade asks for. */
public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) { this(item.asItem(), count); }

    public ItemStack itemStack() { return new ItemStack(item, count); }

    public boolean test(ItemStack stack) { return stack.is(item); }
}
