/*
 * Looks up the nearest valid real estate terminal for a player, passing the configured real estate
 * range to the shared terminal search and keeping the result only if it lies within that range.
 */
package de.norvovex.kuronomics.terminal;

import de.norvovex.kuronomics.block.RealEstateTerminalBlockEntity;
import de.norvovex.kuronomics.event.EconomyEvents;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Finds the nearest real estate terminal within the configured use range. */
public final class RealEstateLocator {
    private RealEstateLocator() {
    }

    public static Optional<TerminalLocator.Located<RealEstateTerminalBlockEntity>> nearest(ServerPlayer player) {
        int range = EconomyEvents.config().realEstateTerminalRange();
        return TerminalLocator.nearest(player.serverLevel(), player.position(), player.blockPosition(), range,
                        blockEntity -> blockEntity instanceof RealEstateTerminalBlockEntity terminal
                                && terminal.isValidTerminal(player.serverLevel()) ? terminal : null)
                .filter(located -> located.distanceSquared() <= (double) range * range);
    }
}
