/*
 * Client-facing copy of an inbox entry without the ids, with the other player given as a name and
 * every string non-null. Write and read encode the fields in one fixed order, and each nullable
 * amount is preceded by a presence flag.
 */
package de.norvovex.kuronomics.estate.market.inbox;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Wire-safe recent Real Estate notification. */
public record RealEstateInboxView(
        RealEstateEventType type, long createdAt, String listingName, Long amount,
        Long taxAmount, Long netAmount, String otherPlayer, String message) {

    public RealEstateInboxView {
        java.util.Objects.requireNonNull(type);
        java.util.Objects.requireNonNull(listingName);
        java.util.Objects.requireNonNull(otherPlayer);
        java.util.Objects.requireNonNull(message);
    }

    /**
     * The 128 and 256 limits match the entry's own limits, and the other player's name is capped
     * at 64; a longer string makes writeUtf fail.
     */
    public static void write(RegistryFriendlyByteBuf buffer, RealEstateInboxView entry) {
        buffer.writeEnum(entry.type);
        buffer.writeLong(entry.createdAt);
        buffer.writeUtf(entry.listingName, 128);
        buffer.writeBoolean(entry.amount != null);
        if (entry.amount != null) buffer.writeLong(entry.amount);
        buffer.writeBoolean(entry.taxAmount != null);
        if (entry.taxAmount != null) buffer.writeLong(entry.taxAmount);
        buffer.writeBoolean(entry.netAmount != null);
        if (entry.netAmount != null) buffer.writeLong(entry.netAmount);
        buffer.writeUtf(entry.otherPlayer, 64);
        buffer.writeUtf(entry.message, 256);
    }

    /**
     * Java evaluates arguments left to right, so each presence flag is read just before its long,
     * in the same order write emitted them.
     */
    public static RealEstateInboxView read(RegistryFriendlyByteBuf buffer) {
        return new RealEstateInboxView(buffer.readEnum(RealEstateEventType.class), buffer.readLong(),
                buffer.readUtf(128), buffer.readBoolean() ? buffer.readLong() : null,
                buffer.readBoolean() ? buffer.readLong() : null, buffer.readBoolean() ? buffer.readLong() : null,
                buffer.readUtf(64), buffer.readUtf(256));
    }
}
