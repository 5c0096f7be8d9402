package de.norvovex.kuronomics.api;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Contract for job task action types. */
public interface JobTaskType<C, A> {
    /** Returns the configuration codec. */
    Codec<C> codec();
    /** Returns the action class accepted by this type. */
    Class<A> actionClass();
    /** Returns the set of targets declared by the configuration. */
    Set<ResourceLocation> targets(C config, RegistryAccess registries);
    /** Extracts the target identifier from the submitted action. */
    ResourceLocation target(A action);
    /** Returns whether the trigger satisfies the configuration. */
    boolean matches(C config, Trigger<A> trigger);

    /** Server-side event facts. */
    record Trigger<A>(ServerPlayer player, BlockPos position, A action, int count) {
        /** Requires non-null fields and a positive count; stores an immutable position. */
        public Trigger {
            // player and action are required. position is checked separately on the next line.
            Objects.requireNonNull(player); Objects.requireNonNull(action);
            // Stores an immutable copy, so a mutable position the caller reuses cannot shift the
            // recorded trigger.
            position = Objects.requireNonNull(position).immutable();
            // A count of zero or below is rejected, so every trigger stands for at least one
            // action.
            if (count < 1) throw new IllegalArgumentException("Task count must be positive");
        }
    }
}
