package de.norvovex.kuronomics.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Service API for registering job task types and submitting triggers. */
public interface JobTaskApi {

    /** Registers a task type. */
    <C, A> void register(ResourceLocation type, JobTaskType<C, A> definition);
    /** Returns the set of known task type identifiers. */
    Set<ResourceLocation> types();
    /** Returns task projections for the server. */
    Collection<Task> tasks(MinecraftServer server);
    /** Submits a server-observed action and reports the reward outcome. */
    Completion submit(ResourceLocation type, UUID player, JobTaskType.Trigger<?> trigger);

    /** Public task projection. */
    record Task(ResourceLocation id, ResourceLocation type, String job, long rewardCents, long capCents) {}
    /** Outcome of a trigger submission. */
    enum Status {
        /**
         * Completion pairs a status with earnedCents but does not check that they agree. For
         * example, REJECTED with 500 cents can be constructed.
         */
        REWARDED, NO_REWARD, DUPLICATE, REJECTED
    }
    /** Submission result. */
    record Completion(Status status, long earnedCents) {}
}
