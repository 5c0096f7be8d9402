/*
 * Item that, when used from either hand on the server, opens a WalletMenu bound to the inventory
 * slot holding the used stack, with the stack's name as the menu title.
 */
package de.norvovex.kuronomics.item;

import de.norvovex.kuronomics.menu.WalletMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Opens the wallet's contents, kept in the stack's CONTAINER component through WalletStorage. */
public final class WalletItem extends Item {
    public WalletItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // WalletMenu finds the wallet by its inventory slot: the selected hotbar slot, or 40
            // for the off hand.
            int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : Inventory.SLOT_OFFHAND;
            // The same slot is written to the open-menu buffer so the client can build a matching
            // WalletMenu; the lambda builds the server's copy.
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new WalletMenu(id, inventory, slot),
                    stack.getHoverName()), buffer -> buffer.writeVarInt(slot));
        }
        // The client gets success without opening anything itself; the screen comes from the
        // server's openMenu.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
