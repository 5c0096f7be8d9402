/*
 * Defines the client-to-server job request payload and registers both job payloads under channel
 * version "1". A client sends a JobAction naming its open container. The server handler runs it
 * only when the player's open menu is a JobMenu with that container id, and then hands
 * EconomyActions.submit the request id and a deferred call to menu.action. JobSnapshot travels the
 * other way and is applied to the client's matching JobMenu.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.menu.JobMenu;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record JobAction(int container, String action, String jobId, UUID applicationId, UUID requestId, String text,
		long terminalRevision, long registryRevision, long applicationRevision) implements CustomPacketPayload {
	public static final UUID NONE = new UUID(0L, 0L);
	public static final Type<JobAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "job_action"));
	/**
	 * The decoder builds the record from constructor arguments, which Java evaluates left to
	 * right, so their order must match the write order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, JobAction> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container); buffer.writeUtf(value.action, 32); buffer.writeUtf(value.jobId, 512);
		buffer.writeUUID(value.applicationId); buffer.writeUUID(value.requestId); buffer.writeUtf(value.text, 2_000);
		buffer.writeLong(value.terminalRevision); buffer.writeLong(value.registryRevision); buffer.writeLong(value.applicationRevision);
	}, buffer -> new JobAction(buffer.readVarInt(), buffer.readUtf(32), buffer.readUtf(512), buffer.readUUID(),
			buffer.readUUID(), buffer.readUtf(2_000), buffer.readLong(), buffer.readLong(), buffer.readLong()));

	@Override public Type<JobAction> type() { return TYPE; }

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(JobSnapshot.TYPE, JobSnapshot.CODEC, (payload, context) -> {
			// A snapshot for a container the client no longer has open is dropped without effect.
			if (context.player().containerMenu instanceof JobMenu menu && menu.containerId == payload.container()) menu.apply(payload);
		});
		registrar.playToServer(TYPE, CODEC, (payload, context) -> {
			// The ServerPlayer test and the container id check mean that a request for a closed or
			// different menu is ignored.
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer && serverPlayer.containerMenu instanceof JobMenu menu
					&& menu.containerId == payload.container()) EconomyActions.submit(serverPlayer, menu, payload.requestId(), () -> menu.action(serverPlayer, payload));
		});
	}
}
