/*
 * Sends a machine menu's balance, profit, price and suspension state with its reason from server
 * to client, where apply copies them into the matching MachineMenu.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.menu.MachineMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MachineSnapshot(int container, long balance, long profit, long price, boolean suspended, String reason) implements CustomPacketPayload {
	public static final Type<MachineSnapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "machine_snapshot"));
	/**
	 * The reason string is capped at 2048 characters in both directions.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MachineSnapshot> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container); buffer.writeLong(value.balance); buffer.writeLong(value.profit); buffer.writeLong(value.price);
		buffer.writeBoolean(value.suspended); buffer.writeUtf(value.reason, 2048);
	}, buffer -> new MachineSnapshot(buffer.readVarInt(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
			buffer.readBoolean(), buffer.readUtf(2048)));

	@Override public Type<MachineSnapshot> type() { return TYPE; }

	/**
	 * Overwrites the five menu fields in one call, storing reason as suspensionReason;
	 * MachineAction.register calls this only after checking the container id.
	 */
	public void apply(MachineMenu menu) {
		menu.balance = balance; menu.profit = profit; menu.price = price; menu.suspended = suspended; menu.suspensionReason = reason;
	}
}
