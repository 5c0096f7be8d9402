/*
 * Signals on the event bus that a player's job changed, with the player UUID, a reference UUID and
 * the job strings before and after, stored unchecked.
 */
package de.norvovex.kuronomics.api.event;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class JobChangedEvent extends Event {
    private final UUID player;
    private final UUID reference;
    private final String before;
    private final String after;

    public JobChangedEvent(UUID player, UUID reference, String before, String after) {
        this.player = player;
        this.reference = reference;
        this.before = before;
        this.after = after;
    }

    public UUID player() { return player; }
    public UUID reference() { return reference; }
    public String before() { return before; }
    public String after() { return after; }
}
