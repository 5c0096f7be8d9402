/*
 * Sends a machine menu's full mailbox list to the client, where apply replaces the menu's entries;
 * MailboxView encodes and decodes the list.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.mailbox.MailboxView;
import de.norvovex.kuronomics.menu.MachineMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MailboxSnapshot(int container, List<MailboxView> entries) implements CustomPacketPayload {
	public static final Type<MailboxSnapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "mailbox_snapshot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MailboxSnapshot> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container); MailboxView.writeList(buffer, value.entries);
	}, buffer -> new MailboxSnapshot(buffer.readVarInt(), MailboxView.readList(buffer)));

	/**
	 * The compact constructor stores an unmodifiable copy, so later changes to the caller's list
	 * do not reach the payload, and List.copyOf throws on a null list or a null entry.
	 */
	public MailboxSnapshot { entries = List.copyOf(entries); }
	@Override public Type<MailboxSnapshot> type() { return TYPE; }
	public void apply(MachineMenu menu) { menu.replaceMailbox(entries); }
}
