/*
 * Carries a server-built view of a bank screen to the client as a custom payload: account figures,
 * limits, a status line, up to eight metric summaries and one page of up to five history rows.
 * CODEC writes every field in a fixed order and the decoder reads them back in that same order,
 * checking counts and ranges before it builds the lists, so the two lambdas must be changed
 * together. The container number ties the payload to one open menu.
 */
package de.norvovex.kuronomics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BankSnapshot(
		int container, String position, int rank, long balance, String dailyNet, boolean limited,
		long payRemaining, long debitRemaining, String status, String category, boolean window,
		int historyDays, int maximumAccounts, boolean partial, int page, int total,
		List<Metric> metrics, List<Row> history
) implements CustomPacketPayload {
	public static final Type<BankSnapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "bank_snapshot"));
	/**
	 * Each string is written with a length cap, and the decoder reads it with the same cap;
	 * changing a cap on one side only would reject or misread the stream.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BankSnapshot> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.container);
		buffer.writeUtf(value.position, 128);
		buffer.writeVarInt(value.rank);
		buffer.writeLong(value.balance);
		buffer.writeUtf(value.dailyNet, 96);
		buffer.writeBoolean(value.limited);
		buffer.writeLong(value.payRemaining);
		buffer.writeLong(value.debitRemaining);
		buffer.writeUtf(value.status, 256);
		buffer.writeUtf(value.category, 16);
		buffer.writeBoolean(value.window);
		buffer.writeVarInt(value.historyDays);
		buffer.writeVarInt(value.maximumAccounts);
		buffer.writeBoolean(value.partial);
		buffer.writeVarInt(value.page);
		buffer.writeVarInt(value.total);
		// Each list is sent as a varint count followed by its entries, which tells the decoder how
		// many entries to read.
		buffer.writeVarInt(value.metrics.size());
		for (Metric metric : value.metrics) {
			buffer.writeUtf(metric.id, 16);
			buffer.writeUtf(metric.label, 32);
			buffer.writeUtf(metric.incoming, 96);
			buffer.writeUtf(metric.outgoing, 96);
			buffer.writeUtf(metric.net, 96);
			buffer.writeLong(metric.payments);
		}
		buffer.writeVarInt(value.history.size());
		for (Row row : value.history) {
			buffer.writeUUID(row.owner);
			buffer.writeUtf(row.kind, 16);
			buffer.writeUtf(row.name, 160);
			buffer.writeUtf(row.incoming, 96);
			buffer.writeUtf(row.outgoing, 96);
			buffer.writeUtf(row.net, 96);
			buffer.writeLong(row.payments);
			buffer.writeBoolean(row.archived);
		}
	}, buffer -> {
		int container = buffer.readVarInt();
		String position = buffer.readUtf(128);
		int rank = buffer.readVarInt();
		long balance = buffer.readLong();
		String dailyNet = buffer.readUtf(96);
		boolean limited = buffer.readBoolean();
		long payRemaining = buffer.readLong();
		long debitRemaining = buffer.readLong();
		String status = buffer.readUtf(256);
		String category = buffer.readUtf(16);
		boolean window = buffer.readBoolean();
		int historyDays = buffer.readVarInt();
		int maximumAccounts = buffer.readVarInt();
		boolean partial = buffer.readBoolean();
		int page = buffer.readVarInt();
		int total = buffer.readVarInt();
		int metricCount = buffer.readVarInt();
		// Header ranges are checked right after the metric count and before any metric is read.
		// For example, historyDays of 0 or 31, maximumAccounts of 10_001, a negative page or a
		// total of 10_002 all throw, and a metric count above eight is refused before the loop
		// runs.
		if (metricCount < 0 || metricCount > 8 || historyDays < 1 || historyDays > 30
				|| maximumAccounts < 1 || maximumAccounts > 10_000
				|| page < 0 || total < 0 || total > 10_001) {
			throw new IllegalArgumentException("Invalid bank overview");
		}
		List<Metric> metrics = new ArrayList<>();
		for (int index = 0; index < metricCount; index++) {
			metrics.add(new Metric(buffer.readUtf(16), buffer.readUtf(32), buffer.readUtf(96), buffer.readUtf(96),
					buffer.readUtf(96), buffer.readLong()));
		}
		int rowCount = buffer.readVarInt();
		// The history page is capped at five rows, so a count of six throws before any row is
		// read.
		if (rowCount < 0 || rowCount > 5) throw new IllegalArgumentException("Invalid bank history page");
		List<Row> history = new ArrayList<>();
		for (int index = 0; index < rowCount; index++) {
			history.add(new Row(buffer.readUUID(), buffer.readUtf(16), buffer.readUtf(160),
					buffer.readUtf(96), buffer.readUtf(96), buffer.readUtf(96), buffer.readLong(), buffer.readBoolean()));
		}
		// List.copyOf gives the decoded record unmodifiable lists.
		return new BankSnapshot(container, position, rank, balance, dailyNet, limited, payRemaining, debitRemaining,
				status, category, window, historyDays, maximumAccounts, partial, page, total, List.copyOf(metrics), List.copyOf(history));
	});

	/**
	 * Builds a placeholder for a container with zeroed figures and no metrics or rows. Its
	 * historyDays of 7 and maximumAccounts of 2048 fall inside the ranges the decoder accepts, so
	 * this value survives an encode and decode.
	 */
	public static BankSnapshot empty(int container) {
		return new BankSnapshot(container, "", 0, 0L, "$0.00", false, 0L, 0L, "", "", false,
				7, 2048, false, 0, 0, List.of(), List.of());
	}

	@Override
	public Type<BankSnapshot> type() { return TYPE; }
	public record Metric(String id, String label, String incoming, String outgoing, String net, long payments) {}
	public record Row(UUID owner, String kind, String name, String incoming, String outgoing, String net,
			long payments, boolean archived) {}
}
