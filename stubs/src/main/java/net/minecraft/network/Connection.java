// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** A player's link to the server; in-process here, open until disconnected. */
public class Connection {
    private volatile boolean connected = true;
    private Component disconnectedReason;

    public boolean isConnected() { return connected; }

    /**
     * Sets a flag only; the game closes its channel.
     */
    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectedReason = reason;
    }

    public Component getDisconnectedReason() { return disconnectedReason; }
}
