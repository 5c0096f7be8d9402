/*
 * Fallback provider used when the WorldGuard bridge is absent or failed to load. It reports itself
 * unavailable, finds no regions and throws on every ownership or residency change. Inherited
 * defaults give empty or false answers, and owners, residents and isOwner fail through require.
 */
package de.norvovex.kuronomics.integration;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class UnavailablePropertyIntegration implements PropertyIntegration {
    @Override public boolean available() { return false; }
    @Override public Optional<Region> find(ServerLevel level, String regionName) { return Optional.empty(); }
    @Override public Optional<Region> at(ServerPlayer player) { return Optional.empty(); }
    /**
     * Throwing instead of doing nothing keeps callers from assuming an ownership or residency
     * change was applied.
     */
    @Override public void replaceOwner(ServerLevel level, String regionName, UUID owner, UUID formerTenant) {
        throw new IllegalStateException(REQUIRED_MESSAGE);
    }
    @Override public void setResident(ServerLevel level, String regionName, UUID player, boolean present) {
        throw new IllegalStateException(REQUIRED_MESSAGE);
    }
}
