/*
 * Client-bound payload holding a container id, an inbox total and one RealEstateInboxView entry.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxView;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RealEstateInboxUpdate(int container, int total, RealEstateInboxView entry)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RealEstateInboxUpdate> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("kuronomics", "real_estate_inbox_update"));
    /**
     * The two counts are written first. The entry's own layout is left to
     * RealEstateInboxView.write and read, which must stay symmetric for this codec to decode what
     * it encodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RealEstateInboxUpdate> CODEC = StreamCodec.of(
            (buffer, update) -> {
                buffer.writeVarInt(update.container);
                buffer.writeVarInt(update.total);
                RealEstateInboxView.write(buffer, update.entry);
            },
            buffer -> new RealEstateInboxUpdate(buffer.readVarInt(), buffer.readVarInt(),
                    RealEstateInboxView.read(buffer)));

    @Override
    public CustomPacketPayload.Type<RealEstateInboxUpdate> type() {
        return TYPE;
    }
}
