/*
 * Reports that a player completed job task work. It carries the player and reference UUIDs, the
 * job string, a resource location type, a count and the rewards earned. Each Reward pairs a task
 * string with a cent amount.
 */
package de.norvovex.kuronomics.api.event;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public final class JobTaskCompletedEvent extends Event {
    public record Reward(String task, long cents) {}
    private final UUID player;
    private final UUID reference;
    private final String job;
    private final ResourceLocation type;
    private final int count;
    private final List<Reward> rewards;

    public JobTaskCompletedEvent(
            UUID player,
            UUID reference,
            String job,
            ResourceLocation type,
            int count,
            List<Reward> rewards
    ) {
        this.player = player;
        this.reference = reference;
        this.job = job;
        this.type = type;
        this.count = count;
        // List.copyOf keeps an unmodifiable snapshot and throws NullPointerException if the list
        // or any reward in it is null.
        this.rewards = List.copyOf(rewards);
    }

    public UUID player() { return player; }
    public UUID reference() { return reference; }
    public String job() { return job; }
    public ResourceLocation type() { return type; }
    public int count() { return count; }
    public List<Reward> rewards() { return rewards; }
}
