/*
 * Server-thread facade over the shared PropertyIntegration for region lookup, estate registration
 * checks and protection decisions. Each query that reaches the provider first checks that it runs
 * on the server thread. When the provider is unavailable, lookups answer empty and access answers
 * UNAVAILABLE rather than throwing.
 */
package de.norvovex.kuronomics.integration;

import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.estate.Estate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RegionProtectionService {
    public enum Capability { BREAK, PLACE, INTERACT, CONTAINER, ENTITY_INTERACT, ENTITY_DAMAGE }
    /** Result of a protection check; UNAVAILABLE when no property provider can answer. */
    public enum Access { ALLOW, DENY, UNAVAILABLE }
    public record RegionId(String dimension, String region) {
        public RegionId { Objects.requireNonNull(dimension); Objects.requireNonNull(region); }
    }

    public boolean available() { return PropertyIntegrations.get().available(); }
    public Optional<PropertyIntegration.Region> resolve(ServerLevel level, RegionId id) {
        checkThread(level);
        // The stored dimension must equal the full resource location text, for example
        // "minecraft:overworld". On a mismatch the provider is never asked.
        if (!available() || !level.dimension().location().toString().equals(id.dimension())) return Optional.empty();
        return PropertyIntegrations.get().find(level, id.region());
    }
    public List<PropertyIntegration.Region> at(ServerLevel level, BlockPos position) {
        checkThread(level);
        return available() ? PropertyIntegrations.get().at(level, position) : List.of();
    }
    /**
     * Whether any region at the position matches a stored estate by dimension, name and binding.
     */
    public boolean isRegistered(ServerLevel level, BlockPos position) {
        // The thread check happens inside at(). Every region at the position is compared with
        // every stored estate, so cost grows with regions × estates.
        Collection<Estate> estates = EconomyLedger.get(level.getServer()).estates();
        return at(level, position).stream().anyMatch(region -> estates.stream().anyMatch(estate ->
                estate.dimension().equals(region.dimension()) && estate.region().equals(region.name())
                        && estate.regionBinding().equals(region.binding())));
    }
    public Access access(ServerPlayer player, BlockPos position, Capability capability) {
        checkThread(player.serverLevel());
        if (!available()) return Access.UNAVAILABLE;
        // An IllegalStateException from the provider, such as require on an unavailable provider,
        // becomes UNAVAILABLE; any other exception still propagates.
        try { return PropertyIntegrations.get().access(player, position, capability); } catch (IllegalStateException unavailable) { return Access.UNAVAILABLE; }
    }

    private static void checkThread(ServerLevel level) {
        // Calls from other threads fail instead of being rescheduled.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Protection accessed off server thread");
    }
}
