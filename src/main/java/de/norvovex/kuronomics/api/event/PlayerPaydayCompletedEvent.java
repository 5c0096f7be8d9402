/*
 * Reports a completed player payday on the event bus with the player and reference UUIDs, a
 * sequence number, and opening and closing long values. The constructor stores them as given, so
 * nothing here ties closing to opening.
 */
package de.norvovex.kuronomics.api.event;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class PlayerPaydayCompletedEvent extends Event {
    private final UUID player;
    private final UUID reference;
    private final long sequence;
    private final long opening;
    private final long closing;

    public PlayerPaydayCompletedEvent(UUID player, UUID reference, long sequence, long opening, long closing) {
        this.player = player;
        this.reference = reference;
        this.sequence = sequence;
        this.opening = opening;
        this.closing = closing;
    }

    public UUID player() { return player; }
    public UUID reference() { return reference; }
    public long sequence() { return sequence; }
    public long opening() { return opening; }
    public long closing() { return closing; }
}
