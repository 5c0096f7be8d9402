/*
 * Finds the nearest shop terminal a player may open, giving the shared terminal search the
 * configured shop range. Each candidate must be a valid shop terminal, must accept the player, and
 * must sit within a fixed eight-block reach.
 */
package de.norvovex.kuronomics.terminal;

import de.norvovex.kuronomics.event.EconomyEvents;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Finds the nearest shop terminal that is ready to open and actually in reach. */
public final class ShopLocator {
    /**
     * Eight blocks squared, 64, measured from the player's position to the block's center; this
     * limit applies on top of whatever range is passed in.
     */
    private static final double MAX_OPEN_DISTANCE_SQUARED = 8.0 * 8.0;

    private ShopLocator() {
    }

    public static Optional<TerminalLocator.Located<ShopTerminal>> nearest(ServerPlayer player) {
        return nearest(player, EconomyEvents.config().shopRange());
    }

    /**
     * Package-private overload so a caller can supply its own search range instead of the
     * configured one.
     */
    static Optional<TerminalLocator.Located<ShopTerminal>> nearest(ServerPlayer player, int range) {
        ServerLevel level = player.serverLevel();
        return TerminalLocator.nearest(level, player.position(), player.blockPosition(), range, blockEntity -> {
            // canOpenShop accepts every player unless a terminal overrides it; a terminal at
            // squared distance 64 still qualifies, while one at 64.1 does not.
            if (blockEntity instanceof ShopTerminal terminal && terminal.isValidShopTerminal(level)
                    && terminal.canOpenShop(player)
                    && player.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= MAX_OPEN_DISTANCE_SQUARED) {
                return terminal;
            }
            return null;
        });
    }
}
