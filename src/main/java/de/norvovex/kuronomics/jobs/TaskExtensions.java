/*
 * Keeps the single shared table of custom task types and routes their triggers to the JobService
 * of the player's server. Mods register a type once by id; JobService publishes each new registry
 * through writeReference, after which tasks returns that registry's tasks. submit checks the type
 * and the action's class, derives the target through the type's own target function and hands the
 * occurrence to completeCustom, which makes any ledger change.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.api.JobTaskApi;
import de.norvovex.kuronomics.api.JobTaskType;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Custom job task types registered by other mods, and the entry point for their triggers.
 * Datapack tasks of these types are compiled into the registry by JobTaskLoader.
 */
public final class TaskExtensions implements JobTaskApi {
    public static final TaskExtensions API = new TaskExtensions();

    /**
     * Mods may register during parallel setup, so the map is concurrent.
     */
    private final Map<ResourceLocation, JobTaskType<?, ?>> types = new ConcurrentHashMap<>();
    /**
     * The registry last published by JobService. It is immutable, so readers need no server
     * thread.
     */
    private volatile JobRegistry reference = JobRegistry.EMPTY;

    private TaskExtensions() {}

    void writeReference(JobRegistry registry) {
        reference = registry;
    }

    JobTaskType<?, ?> definition(ResourceLocation type) {
        return types.get(type);
    }

    @Override
    public <C, A> void register(ResourceLocation type, JobTaskType<C, A> definition) {
        Objects.requireNonNull(type); Objects.requireNonNull(definition);
        // putIfAbsent makes the check and the insert one step, so of two concurrent registrations
        // of the same id exactly one succeeds and the other throws.
        if (types.putIfAbsent(type, definition) != null)
            throw new IllegalArgumentException("Job task type already registered: " + type);
    }

    @Override
    public Set<ResourceLocation> types() {
        // A copy, so callers cannot change the table and do not see later registrations through
        // it.
        return Set.copyOf(types.keySet());
    }

    @Override
    public Collection<Task> tasks(MinecraftServer server) {
        Objects.requireNonNull(server);
        // Every server gets the last published registry, which is EMPTY until JobService first
        // writes one.
        return reference.tasks();
    }

    /**
     * The UUID is the occurrence id, not a player: the player comes from the trigger, and
     * replaying the same occurrence is reported as DUPLICATE by JobService.completeCustom.
     */
    @Override
    public Completion submit(ResourceLocation type, UUID occurrence, JobTaskType.Trigger<?> trigger) {
        JobTaskType<?, ?> definition = types.get(type);
        // Unknown types and actions of the wrong class are refused without touching the ledger.
        if (definition == null || !definition.actionClass().isInstance(trigger.action()))
            return new Completion(Status.REJECTED, 0);
        return JobService.get(trigger.player().server)
                .completeCustom(type, occurrence, target(definition, trigger.action()), trigger);
    }

    /**
     * Binds the action type A so the cast and the target call agree; submit has already tested
     * isInstance, so the cast here succeeds.
     */
    private static <A> ResourceLocation target(JobTaskType<?, A> definition, Object action) {
        return definition.target(definition.actionClass().cast(action));
    }
}
