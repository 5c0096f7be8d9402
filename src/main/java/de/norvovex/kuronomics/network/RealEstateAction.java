/*
 * Carries one real-estate request from the client's open real-estate screen to the server. The
 * request holds a numeric value, an amount, a revision, two UUIDs and three free-text fields.
 * register wires this server-bound payload and two client-bound ones, the full RealEstateSnapshot
 * and the single-entry RealEstateInboxUpdate, to the open RealEstateMenu. Any packet whose
 * container id does not match that menu is ignored.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.RealEstateMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record RealEstateAction(
        int container,
        String action,
        int value,
        long amount,
        long revision,
        UUID targetId,
        UUID requestId,
        String primary,
        String secondary,
        String tertiary
) implements CustomPacketPayload {
    /**
     * Constant UUID for targetId or requestId. The codec writes both unconditionally, so neither
     * may be null.
     */
    public static final UUID NONE = new UUID(0, 0);

    public static final CustomPacketPayload.Type<RealEstateAction> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("kuronomics", "real_estate_action"));

    /**
     * Writer and reader follow the same field order. action is capped at 24 characters and each
     * text field at 512, and longer strings fail to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RealEstateAction> CODEC = StreamCodec.of(
            (buf, message) -> {
                buf.writeVarInt(message.container);
                buf.writeUtf(message.action, 24);
                buf.writeVarInt(message.value);
                buf.writeLong(message.amount);
                buf.writeLong(message.revision);
                buf.writeUUID(message.targetId);
                buf.writeUUID(message.requestId);
                buf.writeUtf(message.primary, 512);
                buf.writeUtf(message.secondary, 512);
                buf.writeUtf(message.tertiary, 512);
            },
            buf -> new RealEstateAction(buf.readVarInt(), buf.readUtf(24), buf.readVarInt(), buf.readLong(),
                    buf.readLong(), buf.readUUID(), buf.readUUID(), buf.readUtf(512),
                    buf.readUtf(512), buf.readUtf(512)));

    @Override
    public CustomPacketPayload.Type<RealEstateAction> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(RealEstateSnapshot.TYPE, RealEstateSnapshot.CODEC, (message, context) -> {
            if (context.player().containerMenu instanceof RealEstateMenu menu
                    && menu.containerId == message.container()) menu.apply(message);
        });
        // Inbox updates go through a second apply overload on the same menu, under the same
        // container id check as full snapshots.
        registrar.playToClient(RealEstateInboxUpdate.TYPE, RealEstateInboxUpdate.CODEC, (message, context) -> {
            if (context.player().containerMenu instanceof RealEstateMenu menu
                    && menu.containerId == message.container()) menu.apply(message);
        });
        registrar.playToServer(TYPE, CODEC, (message, context) -> {
            // Only a server player whose open menu is the addressed RealEstateMenu gets through.
            // The action is then handed to EconomyActions.submit as a deferred call along with the
            // client's requestId.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof RealEstateMenu menu
                    && menu.containerId == message.container()) {
                EconomyActions.submit(player, menu, message.requestId(),
                        () -> menu.action(player, message));
            }
        });
    }
}
