/*
 * Looks up the auction terminal nearest to a server player by handing the shared terminal search
 * the configured auction range. It also passes a matcher that accepts only auction terminal block
 * entities reporting themselves valid in the player's level.
 */
package de.norvovex.kuronomics.terminal;

import de.norvovex.kuronomics.block.AuctionTerminalBlockEntity;
import de.norvovex.kuronomics.event.EconomyEvents;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Finds the nearest auction terminal to a player within the configured open range. */
public final class AuctionLocator {
    private AuctionLocator() {
    }

    public static Optional<TerminalLocator.Located<AuctionTerminalBlockEntity>> nearest(ServerPlayer player) {
        int range = EconomyEvents.config().auctionTerminalRange();
        // Returning null from the matcher rejects a block entity. No distance filter is applied
        // after the search, unlike the job and real estate lookups.
        return TerminalLocator.nearest(player.serverLevel(), player.position(), player.blockPosition(), range,
                blockEntity -> blockEntity instanceof AuctionTerminalBlockEntity terminal
                        && terminal.isValidTerminal(player.serverLevel()) ? terminal : null);
    }
}
