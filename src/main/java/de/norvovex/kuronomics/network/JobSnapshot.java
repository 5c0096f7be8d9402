/*
 * Carries a job terminal view from server to client: the view name, paging, status text, the
 * player's current job, four revision counters, up to eight offers, up to eight applications, and
 * the selected job and application. write and read together form the CODEC and must keep one field
 * order. read rejects out-of-range list counts before it reads any entries. On the client, the
 * handler registered in JobAction applies the record to JobMenu.
 */
package de.norvovex.kuronomics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record JobSnapshot(int container, String view, int page, int total, String status, String currentJob, String currentJobId,
		long terminalRevision, long registryRevision, long occupancyRevision, long applicationRevision,
		List<OfferView> offers, List<ApplicationView> applications, String selectedJob, UUID selectedApplication)
		implements CustomPacketPayload {
	public static final Type<JobSnapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "job_snapshot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, JobSnapshot> CODEC = StreamCodec.of(JobSnapshot::write, JobSnapshot::read);

	/**
	 * Fields go out in record order, except that the offer and application lists, each prefixed by
	 * a varint count, come before the two selection fields.
	 */
	private static void write(RegistryFriendlyByteBuf buffer, JobSnapshot value) {
		buffer.writeVarInt(value.container); buffer.writeUtf(value.view, 24); buffer.writeVarInt(value.page); buffer.writeVarInt(value.total);
		buffer.writeUtf(value.status, 256); buffer.writeUtf(value.currentJob, 2048); buffer.writeUtf(value.currentJobId, 512);
		buffer.writeLong(value.terminalRevision); buffer.writeLong(value.registryRevision); buffer.writeLong(value.occupancyRevision);
		buffer.writeLong(value.applicationRevision); buffer.writeVarInt(value.offers.size());
		for (OfferView offer : value.offers) {
			buffer.writeUtf(offer.id, 512); buffer.writeUtf(offer.name, 2048); buffer.writeUtf(offer.mode, 24);
			buffer.writeLong(offer.base); buffer.writeLong(offer.max); buffer.writeVarInt(offer.slots); buffer.writeVarInt(offer.occupied);
			buffer.writeUtf(offer.availability, 32); buffer.writeUtf(offer.description, 1000);
		}
		buffer.writeVarInt(value.applications.size());
		for (ApplicationView application : value.applications) {
			buffer.writeUUID(application.id); buffer.writeUtf(application.applicantName, 64);
			buffer.writeUtf(application.jobName, 2048); buffer.writeUtf(application.text, 2000);
			buffer.writeLong(application.submittedAt);
		}
		buffer.writeUtf(value.selectedJob, 512); buffer.writeUUID(value.selectedApplication);
	}

	private static JobSnapshot read(RegistryFriendlyByteBuf buffer) {
		int container = buffer.readVarInt(); String view = buffer.readUtf(24); int page = buffer.readVarInt(); int total = buffer.readVarInt();
		String status = buffer.readUtf(256); String currentJob = buffer.readUtf(2048); String currentJobId = buffer.readUtf(512);
		long terminalRevision = buffer.readLong(); long registryRevision = buffer.readLong(); long occupancyRevision = buffer.readLong();
		long applicationRevision = buffer.readLong();
		int offerCount = buffer.readVarInt();
		// A count below zero or above eight throws before any offer is read.
		if (offerCount < 0 || offerCount > 8) throw new IllegalArgumentException("Invalid job snapshot");
		List<OfferView> offers = new ArrayList<>();
		// Each OfferView is built from constructor arguments evaluated left to right, which keeps
		// id, name, mode, base, max, slots, occupied, availability and description aligned with
		// write.
		for (int index = 0; index < offerCount; index++) offers.add(new OfferView(buffer.readUtf(512), buffer.readUtf(2048),
				buffer.readUtf(24), buffer.readLong(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(32), buffer.readUtf(1000)));
		int applicationCount = buffer.readVarInt();
		// Applications have the same zero-to-eight bound, checked before any application is read.
		if (applicationCount < 0 || applicationCount > 8) throw new IllegalArgumentException("Invalid application snapshot");
		List<ApplicationView> applications = new ArrayList<>();
		for (int index = 0; index < applicationCount; index++) applications.add(new ApplicationView(buffer.readUUID(), buffer.readUtf(64),
				buffer.readUtf(2048), buffer.readUtf(2000), buffer.readLong()));
		// selectedJob and selectedApplication are read as the last constructor arguments, after
		// both lists, which matches their place at the end of write.
		return new JobSnapshot(container, view, page, total, status, currentJob, currentJobId, terminalRevision, registryRevision,
				occupancyRevision, applicationRevision, offers, applications, buffer.readUtf(512), buffer.readUUID());
	}

	@Override public Type<JobSnapshot> type() { return TYPE; }
	/**
	 * Each field's string cap is shared by write and read: 512 for ids, 2048 for names, 1000 for
	 * offer descriptions and 2000 for application text.
	 */
	public record OfferView(String id, String name, String mode, long base, long max, int slots, int occupied, String availability, String description) {}
	public record ApplicationView(UUID id, String applicantName, String jobName, String text, long submittedAt) {}
}
