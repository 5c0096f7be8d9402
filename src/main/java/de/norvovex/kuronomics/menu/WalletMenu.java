/*
 * Menu for a wallet item held in a player inventory slot, with 18 slots backed by a WalletStorage
 * over that stack followed by the 27 main and 9 hotbar player slots. The wallet's own slot is
 * locked against pickup, placement and swap-key clicks, and the menu stays valid only while that
 * exact stack remains there and is still a wallet. Shift-click moves stacks between the wallet
 * section (menu slots 0 to 17) and the player section.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.item.WalletStorage;
import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerCopySlot;

public final class WalletMenu extends AbstractContainerMenu {
    private final ItemStack wallet;
    /**
     * Player inventory index of the open wallet, read from the buffer on the client.
     */
    private final int walletSlot;
    private final WalletStorage contents;

    public WalletMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, buffer.readVarInt());
    }

    public WalletMenu(int id, Inventory inventory, int walletSlot) {
        super(ModContent.WALLET_MENU.get(), id);
        this.walletSlot = walletSlot;
        // Kept as a reference so stillValid can compare by identity.
        this.wallet = inventory.getItem(walletSlot);
        this.contents = new WalletStorage(wallet);

        for (int i = 0; i < 18; i++) {
            // Two rows of nine, e.g. i = 10 sits at x 11 + 1 * 18 = 29, y 28 + 1 * 18 = 46.
            addSlot(new ItemHandlerCopySlot(contents, i, 11 + i % 9 * 18, 28 + i / 9 * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9 to 35, e.g. row 0, column 0 is index 9.
                addPlayerSlot(inventory, col + row * 9 + 9, 12 + col * 18, 90 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 in the bottom row.
            addPlayerSlot(inventory, col, 12 + col * 18, 148);
        }
    }

    // Player inventory slot that locks the slot holding the open wallet.
    private void addPlayerSlot(Inventory inventory, int index, int x, int y) {
        addSlot(new Slot(inventory, index, x, y) {
            @Override
            public boolean mayPickup(Player player) {
                // Compares the inventory index, so only the wallet's own slot is locked.
                return getContainerSlot() != walletSlot;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return getContainerSlot() != walletSlot;
            }
        });
    }

    @Override
    public boolean stillValid(Player player) {
        // Identity check, so a replaced or moved stack in that slot makes the menu invalid.
        return player.getInventory().getItem(walletSlot) == wallet && wallet.is(ModContent.WALLET.get());
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // For SWAP clicks the button is the target inventory index, so this blocks number-key
        // swaps onto the wallet's hotbar slot and offhand swaps when the wallet is in the offhand.
        if (!stillValid(player)
            || type == ClickType.SWAP && (button == walletSlot || button == Inventory.SLOT_OFFHAND && walletSlot == Inventory.SLOT_OFFHAND)) {
            return;
        }

        super.clicked(slot, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Wallet slots go to the player section filled from its end; player slots go into the
        // wallet slots from the start.
        if (index < 18 ? !moveItemStackTo(stack, 18, slots.size(), true) : !moveItemStackTo(stack, 0, 18, false)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the stack in place, so an empty stack means everything moved and
        // the slot is cleared.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the pre-move copy to signal that something moved.
        return original;
    }
}
