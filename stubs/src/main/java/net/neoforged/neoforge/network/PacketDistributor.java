// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Payloads go to NetworkRegistry inside this one process, where NeoForge writes them to the
     * network connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToPlayer(player, more);
    }
}
