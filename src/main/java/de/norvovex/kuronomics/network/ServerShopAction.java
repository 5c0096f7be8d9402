/*
 * Carries a shop request from client to server and registers both shop payloads.
 * ServerShopSnapshot is registered to travel the other way, to the client. On each side the
 * handler acts only when the player's open menu is a shop terminal or editor whose container id
 * equals the one in the payload, so a packet for a menu that is no longer open is ignored.
 * Server-side work is not run inline but passed to EconomyActions.submit together with the request
 * id.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.ServerShopEditorMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ServerShopAction(int container, String action, int quantity, long buyPrice, long sellPrice, long stock, long revision,
        long rotationDuration, int rotationCount, UUID targetId, UUID requestId) implements CustomPacketPayload {
    public static final Type<ServerShopAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "server_shop_action"));
    /**
     * Field order here is the wire format and must match the reader below field for field. The
     * action string is limited to 24 characters on both sides, so a longer one fails to encode or
     * decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopAction> CODEC = StreamCodec.of((b, m) -> {
        b.writeVarInt(m.container); b.writeUtf(m.action, 24); b.writeVarInt(m.quantity); b.writeLong(m.buyPrice);
        b.writeLong(m.sellPrice); b.writeLong(m.stock); b.writeLong(m.revision); b.writeLong(m.rotationDuration); b.writeVarInt(m.rotationCount); b.writeUUID(m.targetId); b.writeUUID(m.requestId);
    }, b -> new ServerShopAction(
            b.readVarInt(), b.readUtf(24), b.readVarInt(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readVarInt(), b.readUUID(), b.readUUID()));

    /**
     * Shorter form for actions that need no revision, rotation settings or target. Revision
     * becomes -1, the rotation duration and count become zero, and the target is a fixed zero
     * UUID.
     */
    public ServerShopAction(int container, String action, int quantity, long buyPrice, long sellPrice, long stock, UUID requestId) {
        this(container, action, quantity, buyPrice, sellPrice, stock, -1L, 0L, 0, new UUID(0, 0), requestId);
    }

    @Override
    public Type<ServerShopAction> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("2");
        r.playToClient(ServerShopSnapshot.TYPE, ServerShopSnapshot.CODEC, (ServerShopSnapshot m, IPayloadContext c) -> {
            if (c.player().containerMenu instanceof ServerShopTerminalMenu t && t.containerId == m.container()) t.apply(m);
            else if (c.player().containerMenu instanceof ServerShopEditorMenu se && se.containerId == m.container()) se.apply(m);
        });
        r.playToServer(TYPE, CODEC, (ServerShopAction m, IPayloadContext c) -> {
            Player player = c.player();
            // Only a ServerPlayer can trigger an action. The menu call is wrapped in a lambda so
            // that EconomyActions.submit, given the request id, controls when it runs.
            if (player instanceof ServerPlayer sp) {
                if (sp.containerMenu instanceof ServerShopTerminalMenu t && t.containerId == m.container) {
                    EconomyActions.submit(sp, t, m.requestId(), () -> t.action(sp, m));
                } else if (sp.containerMenu instanceof ServerShopEditorMenu se && se.containerId == m.container) EconomyActions.submit(sp, se, m.requestId(), () -> se.action(sp, m));
            }
        });
    }
}
