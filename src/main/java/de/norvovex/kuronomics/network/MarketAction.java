/*
 * Carries one market request from the client's open market screen to the server. register connects
 * both market payloads to the open MarketMenu. Server-bound MarketAction and client-bound
 * MarketSnapshot are each handled only when the player's current menu is a MarketMenu with the
 * packet's container id.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.MarketMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record MarketAction(
        int container,
        String action,
        UUID listing,
        int quantity,
        long revision,
        String text,
        UUID request
) implements CustomPacketPayload {
    public static final Type<MarketAction> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("kuronomics", "market_action"));

    /**
     * Writer and reader share one field order. Strings longer than 16 or 128 characters are
     * rejected, and both UUIDs must be non-null because they are always written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MarketAction> CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeVarInt(message.container);
                buffer.writeUtf(message.action, 16);
                buffer.writeUUID(message.listing);
                buffer.writeVarInt(message.quantity);
                buffer.writeLong(message.revision);
                buffer.writeUtf(message.text, 128);
                buffer.writeUUID(message.request);
            },
            buffer -> new MarketAction(buffer.readVarInt(), buffer.readUtf(16), buffer.readUUID(), buffer.readVarInt(),
                    buffer.readLong(), buffer.readUtf(128), buffer.readUUID()));

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(MarketSnapshot.TYPE, MarketSnapshot.CODEC, (message, context) -> {
            // A snapshot that arrives after the screen closed or was replaced fails this check and
            // is dropped.
            if (context.player().containerMenu instanceof MarketMenu menu
                    && menu.containerId == message.container()) menu.apply(message);
        });
        registrar.playToServer(TYPE, CODEC, (message, context) -> {
            // The menu call is not run here. It is wrapped in a lambda and passed to
            // EconomyActions.submit with the client's request id.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof MarketMenu menu
                    && menu.containerId == message.container())
                EconomyActions.submit(player, menu, message.request(), () -> menu.action(player, message));
        });
    }

    @Override
    public Type<MarketAction> type() { return TYPE; }
}
