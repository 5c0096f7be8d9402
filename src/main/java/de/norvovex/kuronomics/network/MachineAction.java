/*
 * Defines the client-to-server machine request payload and registers it together with the three
 * machine-screen payloads sent to the client. Each client-bound payload reaches the player's open
 * MachineMenu only when its container id matches, and then applies itself: MachineSnapshot sets
 * the figures, MailboxSnapshot replaces the mailbox list and MailboxUpdate adds one entry. On the
 * server, a matching request goes to EconomyActions.submit with its reference UUID and a deferred
 * call to menu.action with the action name, value and reference.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.MachineMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record MachineAction(int container, String action, long value, UUID reference) implements CustomPacketPayload {
	public static final Type<MachineAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "machine_action"));
	/**
	 * The action name is capped at 16 characters on both sides, and the fields are read back in
	 * write order through left-to-right argument evaluation.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MachineAction> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container); buffer.writeUtf(value.action, 16); buffer.writeLong(value.value); buffer.writeUUID(value.reference);
	}, buffer -> new MachineAction(buffer.readVarInt(), buffer.readUtf(16), buffer.readLong(), buffer.readUUID()));

	@Override public Type<MachineAction> type() { return TYPE; }

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(MachineSnapshot.TYPE, MachineSnapshot.CODEC, (payload, context) -> {
			if (context.player().containerMenu instanceof MachineMenu menu && menu.containerId == payload.container()) payload.apply(menu);
		});
		registrar.playToClient(MailboxUpdate.TYPE, MailboxUpdate.CODEC, (payload, context) -> {
			if (context.player().containerMenu instanceof MachineMenu menu && menu.containerId == payload.container()) payload.apply(menu);
		});
		registrar.playToClient(MailboxSnapshot.TYPE, MailboxSnapshot.CODEC, (payload, context) -> {
			if (context.player().containerMenu instanceof MachineMenu menu && menu.containerId == payload.container()) payload.apply(menu);
		});
		// A request from a non-server player, or for a menu other than the open one, is ignored.
		registrar.playToServer(TYPE, CODEC, (payload, context) -> {
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer && serverPlayer.containerMenu instanceof MachineMenu menu && menu.containerId == payload.container)
				EconomyActions.submit(serverPlayer, menu, payload.reference(), () -> menu.action(serverPlayer, payload.action, payload.value, payload.reference));
		});
	}
}
