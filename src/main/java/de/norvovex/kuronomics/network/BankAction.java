/*
 * Defines the bank request payload that a client sends to the server, and registers it alongside
 * the server-to-client BankSnapshot. Both handlers act only when the player's open menu is a
 * CentralBankMenu whose containerId matches the payload's container. Snapshots go to the menu's
 * apply, and requests go to EconomyActions.submit with the request UUID and a callback that runs
 * the menu's action.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.CentralBankMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record BankAction(int container, String action, UUID request) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BankAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics","bank_action"));
    /**
     * action is limited to 16 characters on both encode and decode, and the three fields are read
     * back in the order they are written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,BankAction> CODEC = StreamCodec.of((b,a)->{b.writeVarInt(a.container);b.writeUtf(a.action,16);b.writeUUID(a.request);},
            b->new BankAction(b.readVarInt(),b.readUtf(16),b.readUUID()));
    public static void register(RegisterPayloadHandlersEvent event){
        // This registrar uses its own version string, separate from the one the auction payloads
        // use in AuctionAction.
        PayloadRegistrar r=event.registrar("4");
        r.playToClient(BankSnapshot.TYPE,BankSnapshot.CODEC,(m,c)->{if(c.player().containerMenu instanceof CentralBankMenu ms&&ms.containerId==m.container())ms.apply(m);});
        r.playToServer(TYPE,CODEC,(m,c)->{if(c.player() instanceof ServerPlayer p&&p.containerMenu instanceof CentralBankMenu ms&&ms.containerId==m.container())EconomyActions.submit(p,ms,m.request(),()->ms.action(p,m));});
    }
    @Override public CustomPacketPayload.Type<BankAction> type(){return TYPE;}
}
