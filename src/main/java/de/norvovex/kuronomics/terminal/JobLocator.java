/*
 * Looks up the nearest valid job terminal for a player through the shared terminal search, using
 * the configured job range, then discards any hit outside that range.
 */
package de.norvovex.kuronomics.terminal;

import de.norvovex.kuronomics.block.JobTerminalBlockEntity;
import de.norvovex.kuronomics.event.EconomyEvents;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Finds the nearest usable job terminal. */
public final class JobLocator {
    private JobLocator() {
    }

    public static Optional<TerminalLocator.Located<JobTerminalBlockEntity>> nearest(ServerPlayer player) {
        int range = EconomyEvents.config().jobTerminalRange();
        return TerminalLocator.nearest(player.serverLevel(), player.position(), player.blockPosition(), range,
                blockEntity -> blockEntity instanceof JobTerminalBlockEntity terminal
                        && terminal.isValidTerminal(player.serverLevel()) ? terminal : null)
                .filter(located -> located.distanceSquared() <= (double) range * range);
    }
}
