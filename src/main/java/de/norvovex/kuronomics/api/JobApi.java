package de.norvovex.kuronomics.api;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** Read-only service for jobs, employment, and work authorization. */
public interface JobApi {

    /** Returns every registered job. */
    Collection<Job> registered();
    /** Looks up a job by id. */
    Optional<Job> find(String id);
    /** Returns the player's employment snapshot, if any. */
    Optional<Employment> employment(UUID player);
    /** Checks whether the player may start the job. */
    boolean canStart(UUID player, String jobId);

    /** Evaluates a work authorization; unsupported unless a provider overrides it. */
    default boolean canWork(ServerPlayer player, BlockPos position, WorkCapability capability, EntityType<?> entityType) {
        // The default throws instead of returning false. A caller such as
        // EconomicConditions.workCapability will see this exception unless the provider overrides
        // the method.
        throw new UnsupportedOperationException("This service provider does not support work capability queries");
    }

    /** Evaluates the capability without a target entity. */
    default boolean canWork(ServerPlayer player, BlockPos position, WorkCapability capability) {
        // A null entityType means there is no target entity. Any provider override must accept
        // null here.
        return canWork(player, position, capability, null);
    }

    /** Work operation classes. */
    enum WorkCapability {
        /**
         * Callers pass these to canWork to say which kind of work the authorization is for.
         */
        BREAK, PLACE, INTERACT, CONTAINER, ENTITY_DAMAGE, ENTITY_INTERACT
    }

    /** Public job definition projection. */
    record Job(String id, String name, String mode, long baseSalary, long maximumSalary, long gainCap, int slots, boolean appointed) {}
    /** Public employment projection without mutable storage. */
    record Employment(Job job, long accumulatedEarnings, long salary, Map<String, Long> taskEarnings) {
        /** Creates an immutable defensive copy of progress data. */
        public Employment { taskEarnings = Map.copyOf(taskEarnings); }
    }
}
