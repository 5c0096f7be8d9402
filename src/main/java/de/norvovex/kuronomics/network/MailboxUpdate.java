/*
 * Sends a single mailbox entry, encoded through MailboxView, to the client's matching MachineMenu.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.mailbox.MailboxView;
import de.norvovex.kuronomics.menu.MachineMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MailboxUpdate(int container, MailboxView entry) implements CustomPacketPayload {
	public static final Type<MailboxUpdate> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "mailbox_update"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MailboxUpdate> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container); MailboxView.write(buffer, value.entry);
	}, buffer -> new MailboxUpdate(buffer.readVarInt(), MailboxView.read(buffer)));

	@Override public Type<MailboxUpdate> type() { return TYPE; }
	/**
	 * Adds the one entry through addMailboxEntry instead of replacing the list as MailboxSnapshot
	 * does, and depends on the same container check in MachineAction.register.
	 */
	public void apply(MachineMenu menu) { menu.addMailboxEntry(entry); }
}
