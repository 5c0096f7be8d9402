/*
 * An 18-slot item handler backed by the CONTAINER component of a wallet stack, accepting only
 * items in the kuronomics:walletitems tag.
 */
package de.norvovex.kuronomics.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ComponentItemHandler;

public final class WalletStorage extends ComponentItemHandler {
    private static final TagKey<Item> ALLOWED = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("kuronomics", "walletitems"));

    public WalletStorage(ItemStack stack) { super(stack, DataComponents.CONTAINER, 18); }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Empty stacks are allowed so slots can be emptied. WalletItem is refused even when
        // tagged, so a wallet cannot be stored in a wallet.
        return stack.isEmpty() || (!(stack.getItem() instanceof WalletItem) && stack.is(ALLOWED));
    }
}
