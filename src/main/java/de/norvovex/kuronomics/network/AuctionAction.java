/*
 * Defines the auction request payload that a client sends to the server, and registers it with
 * NeoForge together with the server-to-client AuctionSnapshot and AuctionUpdate payloads. Every
 * handler first checks that the player's open menu is an AuctionMenu whose containerId matches the
 * payload's container, so a packet for a menu that has since closed or been replaced is ignored.
 * Snapshots and updates go to the menu's apply, and requests go to EconomyActions.submit with a
 * callback that runs menu.action.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.AuctionMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record AuctionAction(int container, String action, int value, long startingBid, long minimumIncrease,
        long revision, long amount, UUID targetId, UUID requestId, String query) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AuctionAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "auction_action"));
    /**
     * The encoder and decoder handle the fields in the same fixed order, and changing one side
     * alone misaligns every later field. action is capped at 24 characters and query at 64, and a
     * longer string fails on both encode and decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AuctionAction> CODEC = StreamCodec.of((b,m)-> { b.writeVarInt(m.container); b.writeUtf(m.action,24); b.writeVarInt(m.value); b.writeLong(m.startingBid); b.writeLong(m.minimumIncrease); b.writeLong(m.revision); b.writeLong(m.amount); b.writeUUID(m.targetId); b.writeUUID(m.requestId); b.writeUtf(m.query,64); }, b -> new AuctionAction(b.readVarInt(), b.readUtf(24), b.readVarInt(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readUUID(), b.readUUID(), b.readUtf(64)));

    /**
     * Sets revision to -1, amount to 0, targetId to a UUID built from two zero longs, and query to
     * an empty string, so the codec, which writes every field, never gets a null.
     */
    public AuctionAction(int container, String action, int value, long startingBid, long minimumIncrease, UUID requestId) { this(container, action, value, startingBid, minimumIncrease, -1L, 0L, new UUID(0L,0L), requestId, ""); }
    public AuctionAction(int container, String action, int value, long startingBid, long minimumIncrease, long revision, long amount, UUID targetId, UUID requestId) { this(container, action, value, startingBid, minimumIncrease, revision, amount, targetId, requestId, ""); }

    @Override public CustomPacketPayload.Type<AuctionAction> type(){return TYPE;}

    public static void register(RegisterPayloadHandlersEvent event){
        PayloadRegistrar r=event.registrar("1");
        r.playToClient(AuctionSnapshot.TYPE,AuctionSnapshot.CODEC,(m,c)->{if(c.player().containerMenu instanceof AuctionMenu menu&&menu.containerId==m.container())menu.apply(m);});
        r.playToClient(AuctionUpdate.TYPE,AuctionUpdate.CODEC,(m,c)->{if(c.player().containerMenu instanceof AuctionMenu menu&&menu.containerId==m.container())menu.apply(m);});
        // The ServerPlayer pattern narrows the type needed by submit and menu.action, and skips
        // the handler for any other player type.
        r.playToServer(TYPE,CODEC,(m,c)->{if(c.player() instanceof ServerPlayer p&&p.containerMenu instanceof AuctionMenu menu&&menu.containerId==m.container())EconomyActions.submit(p,menu,m.requestId(),()->menu.action(p,m));});
    }
}
