/*
 * Describes one page of the market screen as sent from server to client. It holds view and paging
 * state, the acting owner and balance, trading window values, up to four offers, an optional
 * detail offer and the selected item. write and read mirror each other field by field through the
 * owner and offer helper codecs. empty builds a blank snapshot with no offers.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record MarketSnapshot(
        int container,
        String view,
        int page,
        int total,
        int filter,
        String query,
        String status,
        EconomicOwner owner,
        String ownerName,
        int ownerChoices,
        int limit,
        long balance,
        boolean enabled,
        int opening,
        int closing,
        String zone,
        long serverTime,
        List<Offer> offers,
        Offer detail,
        ItemStack selected
) implements CustomPacketPayload {
    public record Offer(
            UUID id,
            EconomicOwner seller,
            String sellerName,
            ItemStack item,
            long price,
            long stock,
            long revision,
            boolean edit,
            boolean withdraw,
            boolean buy
    ) {}

    public static final Type<MarketSnapshot> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("kuronomics", "market_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MarketSnapshot> CODEC =
            StreamCodec.of(MarketSnapshot::write, MarketSnapshot::read);

    /**
     * Writes the owner type, then its UUID only when one is present. The reader expects a UUID for
     * every type except STATE, so the two sides stay aligned only if STATE owners have a null id
     * and all other owners have a non-null one.
     */
    public static void owner(RegistryFriendlyByteBuf b, EconomicOwner o) {
        b.writeEnum(o.type());
        if (o.id() != null) b.writeUUID(o.id());
    }

    public static EconomicOwner owner(RegistryFriendlyByteBuf b) {
        EconomicOwner.Type type = b.readEnum(EconomicOwner.Type.class);
        return new EconomicOwner(type, type == EconomicOwner.Type.STATE ? null : b.readUUID());
    }

    private static void offer(RegistryFriendlyByteBuf b, Offer o) {
        b.writeUUID(o.id()); owner(b, o.seller()); b.writeUtf(o.sellerName(), 128);
        // The non-optional item codec is used here, so an offer's item cannot be an empty stack,
        // unlike selected below.
        ItemStack.STREAM_CODEC.encode(b, o.item());
        b.writeLong(o.price()); b.writeLong(o.stock()); b.writeLong(o.revision());
        b.writeBoolean(o.edit()); b.writeBoolean(o.withdraw()); b.writeBoolean(o.buy());
    }

    private static Offer offer(RegistryFriendlyByteBuf b) {
        return new Offer(
                b.readUUID(),
                owner(b),
                b.readUtf(128),
                ItemStack.STREAM_CODEC.decode(b),
                b.readLong(),
                b.readLong(),
                b.readLong(),
                b.readBoolean(),
                b.readBoolean(),
                b.readBoolean());
    }

    private static void write(RegistryFriendlyByteBuf b, MarketSnapshot snapshot) {
        b.writeVarInt(snapshot.container);
        b.writeUtf(snapshot.view, 16);
        b.writeVarInt(snapshot.page);
        b.writeVarInt(snapshot.total);
        b.writeVarInt(snapshot.filter);
        b.writeUtf(snapshot.query, 128);
        b.writeUtf(snapshot.status, 256);
        owner(b, snapshot.owner);
        b.writeUtf(snapshot.ownerName, 128);
        b.writeVarInt(snapshot.ownerChoices);
        b.writeVarInt(snapshot.limit);
        b.writeLong(snapshot.balance);
        b.writeBoolean(snapshot.enabled);
        b.writeVarInt(snapshot.opening);
        b.writeVarInt(snapshot.closing);
        b.writeUtf(snapshot.zone, 128);
        b.writeLong(snapshot.serverTime);
        // The offer count comes before the offers. read rejects any count above four, so a
        // snapshot with more offers encodes but fails to decode on the client.
        b.writeVarInt(snapshot.offers.size());
        for (Offer offer : snapshot.offers) offer(b, offer);
        // Presence flag for the optional detail offer; read checks it before decoding one.
        b.writeBoolean(snapshot.detail != null);
        if (snapshot.detail != null) offer(b, snapshot.detail);
        // The optional codec lets selected be ItemStack.EMPTY, which is what empty uses.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(b, snapshot.selected);
    }

    private static MarketSnapshot read(RegistryFriendlyByteBuf b) {
        int container = b.readVarInt();
        String view = b.readUtf(16);
        int page = b.readVarInt();
        int total = b.readVarInt();
        int filter = b.readVarInt();
        String query = b.readUtf(128);
        String status = b.readUtf(256);
        EconomicOwner snapshotOwner = owner(b);
        String ownerName = b.readUtf(128);
        int ownerChoices = b.readVarInt();
        int limit = b.readVarInt();
        long balance = b.readLong();
        boolean enabled = b.readBoolean();
        int opening = b.readVarInt();
        int closing = b.readVarInt();
        String zone = b.readUtf(128);
        long serverTime = b.readLong();
        int count = b.readVarInt();
        // The count is checked before the loop so a malformed value cannot drive a large or
        // negative read. For example, 5 throws here.
        if (count < 0 || count > 4) throw new IllegalArgumentException("Invalid market page");
        List<Offer> offers = new ArrayList<>();
        for (int i = 0; i < count; i++) offers.add(offer(b));
        Offer detail = b.readBoolean() ? offer(b) : null;
        ItemStack selected = ItemStack.OPTIONAL_STREAM_CODEC.decode(b);
        return new MarketSnapshot(container, view, page, total, filter, query, status, snapshotOwner, ownerName,
                ownerChoices, limit, balance, enabled, opening, closing, zone, serverTime, offers, detail, selected);
    }

    /**
     * Builds a placeholder for the given container and view with no offers, no detail, an empty
     * selection and enabled set to false. Every string in it is non-null, so it can pass through
     * write as is.
     */
    public static MarketSnapshot empty(int container, String view) {
        return new MarketSnapshot(container, view, 0, 0, 0, "", "", EconomicOwner.player(new UUID(0, 0)),
                "Personal", 1, 0, 0, false, 12, 21, "UTC", 0, List.of(), null, ItemStack.EMPTY);
    }

    @Override public Type<MarketSnapshot> type() { return TYPE; }
}
