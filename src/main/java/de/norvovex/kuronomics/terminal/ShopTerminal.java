package de.norvovex.kuronomics.terminal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A nearby block entity that can be opened as the active shop.
 */
public interface ShopTerminal {
    /**
     * Returns whether this terminal is currently valid and usable for the supplied server level.
     */
    boolean isValidShopTerminal(ServerLevel level);

    /**
     * Allows a terminal to reject the requesting player before it becomes the active shop.
     */
    default boolean canOpenShop(ServerPlayer player) {
        // Every player is accepted by default. Implementations override this to refuse before the
        // shop becomes active.
        return true;
    }

    /**
     * Opens the shop represented by this terminal for the supplied player.
     */
    void openShop(ServerPlayer player);
}
