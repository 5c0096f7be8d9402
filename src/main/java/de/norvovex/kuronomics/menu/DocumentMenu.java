/*
 * Shows a document item in a slotless screen. open writes the stack into the opening buffer, and
 * the client constructor decodes it from that buffer. Both sides keep their own copy, and the menu
 * stays valid for any player.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Read-only viewer holding a copy of a document item. */
public final class DocumentMenu extends AbstractContainerMenu {
    /**
     * Set from copy(), so changes to the source stack afterwards do not alter what the menu shows.
     */
    public final ItemStack document;

    public DocumentMenu(
            final int id,
            final Inventory inventory,
            final RegistryFriendlyByteBuf buffer) {
        // Decodes the stack that open encoded into the buffer, with the same codec.
        this(id, ItemStack.STREAM_CODEC.decode(buffer));
    }

    private DocumentMenu(final int id, final ItemStack document) {
        super(ModContent.DOCUMENT_MENU.get(), id);
        this.document = document.copy();
    }

    /**
     * On the server, the same stack feeds both the server-side menu and the bytes sent to the
     * client.
     */
    public static void open(final ServerPlayer player, final ItemStack document) {
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, ignored) -> new DocumentMenu(id, document),
                        document.getHoverName()),
                buffer -> ItemStack.STREAM_CODEC.encode(buffer, document));
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Always true, so the screen does not close when the player moves away or no longer holds the
     * item.
     */
    @Override
    public boolean stillValid(final Player player) {
        return true;
    }
}
