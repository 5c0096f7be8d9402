/*
 * Describes what a shop terminal or editor screen shows, sent from server to client. It carries
 * shop identity, mode, paging, selectable choices, a list of offers, rotation timing and the
 * player's balance. The two shorter constructors chain into the canonical one, filling the missing
 * fields with disabled, zero or false values. Serialization goes through the private write and
 * read pair, which must handle fields in exactly the same order.
 */
package de.norvovex.kuronomics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record ServerShopSnapshot(int container, boolean editor, boolean administrator, String status, String name,
        String mode, long revision, int page, int total, int selected, List<String> choices,
        List<OfferView> offers, boolean rotationEnabled, long rotationDuration,
        int rotationCount, long nextRotationAt, long balance, boolean overview) implements CustomPacketPayload {
    /**
     * Snapshot without rotation data: rotation is disabled, and duration, count, next rotation
     * time and balance are all zero.
     */
    public ServerShopSnapshot(int container, boolean editor, boolean administrator, String status, String name, String mode,
            long revision, int page, int total, int selected, List<String> choices, List<OfferView> offers) {
        this(container, editor, administrator, status, name, mode, revision, page, total, selected,
                choices, offers, false, 0L, 0, 0L, 0L);
    }

    /**
     * Adds rotation settings and balance; overview is always false through this constructor.
     */
    public ServerShopSnapshot(int container, boolean editor, boolean administrator, String status, String name, String mode,
            long revision, int page, int total, int selected, List<String> choices, List<OfferView> offers,
            boolean rotationEnabled, long rotationDuration, int rotationCount, long nextRotationAt, long balance) {
        this(container, editor, administrator, status, name, mode, revision, page, total, selected,
                choices, offers, rotationEnabled, rotationDuration, rotationCount, nextRotationAt, balance, false);
    }
    /**
     * One offer row. The can-buy and can-sell flags and the two block-reason strings are kept
     * separately for the buying and the selling direction.
     */
    public record OfferView(UUID id, ItemStack item, int quantity, long buyPrice, long sellPrice, String stockMode, long stock,
            boolean rotationPool, boolean canBuy, boolean canSell, String buyBlockReason, String sellBlockReason) {
        /**
         * Minimal row: zero UUID, not in the rotation pool, both directions disabled and empty
         * reason strings.
         */
        public OfferView(ItemStack item, int quantity, long buyPrice, long sellPrice, String stockMode, long stock) {
            this(new UUID(0, 0), item, quantity, buyPrice, sellPrice, stockMode, stock, false, false, false, "", "");
        }
        /**
         * The stack is copied on construction and again on every read, so no caller can change the
         * record's stack through a shared reference. A null item fails here.
         */
        public OfferView { item = item.copy(); }
        @Override public ItemStack item() { return item.copy(); }
    }
    public static final Type<ServerShopSnapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics", "server_shop_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopSnapshot> CODEC = StreamCodec.of((b, s) -> write(b, s), b -> read(b));
    @Override public Type<ServerShopSnapshot> type() { return TYPE; }

    private static void write(RegistryFriendlyByteBuf b, ServerShopSnapshot s) {
        // Strings are capped at fixed widths (status 512, name 64, mode 32); a longer value fails
        // to encode.
        b.writeVarInt(s.container); b.writeBoolean(s.editor); b.writeBoolean(s.administrator); b.writeUtf(s.status, 512); b.writeUtf(s.name, 64); b.writeUtf(s.mode, 32); b.writeLong(s.revision); b.writeVarInt(s.page); b.writeVarInt(s.total); b.writeVarInt(s.selected);
        b.writeVarInt(s.choices.size()); for (String choice : s.choices) b.writeUtf(choice, 64);
        b.writeVarInt(s.offers.size()); for (OfferView o : s.offers) {
            // OPTIONAL_STREAM_CODEC also accepts an empty stack, so a row can be sent without an
            // item.
            b.writeUUID(o.id); ItemStack.OPTIONAL_STREAM_CODEC.encode(b, o.item); b.writeVarInt(o.quantity); b.writeLong(o.buyPrice); b.writeLong(o.sellPrice); b.writeUtf(o.stockMode, 16);
            b.writeLong(o.stock); b.writeBoolean(o.rotationPool); b.writeBoolean(o.canBuy); b.writeBoolean(o.canSell); b.writeUtf(o.buyBlockReason, 64); b.writeUtf(o.sellBlockReason, 64);
        }
        // Rotation fields, balance and the overview flag follow the two lists, so the reader must
        // take them last.
        b.writeBoolean(s.rotationEnabled); b.writeLong(s.rotationDuration); b.writeVarInt(s.rotationCount); b.writeLong(s.nextRotationAt); b.writeLong(s.balance); b.writeBoolean(s.overview);
    }

    private static ServerShopSnapshot read(RegistryFriendlyByteBuf b) {
        int container = b.readVarInt(); boolean editor = b.readBoolean(); boolean admin = b.readBoolean(); String status = b.readUtf(512); String name = b.readUtf(64); String mode = b.readUtf(32); long revision = b.readLong(); int page = b.readVarInt(); int total = b.readVarInt(); int selected = b.readVarInt();
        // Counts read from the buffer are clamped before allocating the lists: at most 10000
        // choices and 16 offers are read.
        int choiceCount = Math.min(10000, b.readVarInt()); List<String> choices = new ArrayList<>(choiceCount);
        for (int i = 0; i < choiceCount; i++) choices.add(b.readUtf(64));
        int offerCount = Math.min(16, b.readVarInt()); List<OfferView> offers = new ArrayList<>(offerCount);
        // Java evaluates arguments left to right, so these reads consume the offer fields in the
        // order write produced them. Reordering the OfferView parameters would therefore change
        // the wire format.
        for (int i = 0; i < offerCount; i++) offers.add(new OfferView(b.readUUID(), ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readVarInt(), b.readLong(), b.readLong(), b.readUtf(16), b.readLong(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readUtf(64), b.readUtf(64)));
        // List.copyOf gives the record unmodifiable lists. The six trailing reads again rely on
        // left-to-right argument evaluation to match the order of the writes.
        return new ServerShopSnapshot(container, editor, admin, status, name, mode, revision, page, total, selected, List.copyOf(choices), List.copyOf(offers),
                b.readBoolean(), b.readLong(), b.readVarInt(), b.readLong(), b.readLong(), b.readBoolean());
    }
}
