/*
 * Turns listing lifecycle events into per-player inbox entries. Each public notifier picks the
 * recipient, event type, amounts and message, then hands off to push. Push cleans the message,
 * derives a deterministic id, stores the entry, saves the financial data and, if the recipient has
 * the inbox open, sends a live update. Reads go through entries and size, which map stored entries
 * to network views. Construction must happen on the server thread, because the store lookup throws
 * otherwise.
 */
package de.norvovex.kuronomics.estate.market.inbox;

import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.estate.market.RealEstateListing;
import de.norvovex.kuronomics.network.RealEstateInboxUpdate;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Creates idempotent seller/actor Real Estate inbox notifications. */
public final class RealEstateInboxService {
    private final MinecraftServer server;
    private final RealEstateInboxStore store;

    public RealEstateInboxService(MinecraftServer server) {
        this.server = java.util.Objects.requireNonNull(server);
        this.store = RealEstateInboxStore.get(server);
    }

    /**
     * Returns entries newest first, because the store's newest method reverses the oldest-first
     * deque.
     */
    public java.util.List<RealEstateInboxView> entries(UUID player) {
        return store.newest(player).stream().map(this::view).toList();
    }

    public int size(UUID player) {
        return store.size(player);
    }

    public boolean listed(RealEstateListing listing) {
        return push(listing.sellerId(), listing, RealEstateEventType.PROPERTY_LISTED, listing.price(),
                null, null, null, "Property listed");
    }

    public boolean cancelled(RealEstateListing listing) {
        return push(listing.sellerId(), listing, RealEstateEventType.LISTING_CANCELLED, null, null, null, null,
                "Listing cancelled");
    }

    public boolean invalidated(RealEstateListing listing) {
        return push(listing.sellerId(), listing, RealEstateEventType.LISTING_INVALIDATED, null, null, null, null,
                listing.invalidReason().isBlank() ? "Listing invalidated" : listing.invalidReason());
    }

    public boolean priceChanged(RealEstateListing listing, long previousPrice) {
        return push(listing.sellerId(), listing, RealEstateEventType.PRICE_CHANGED, listing.price(),
                null, null, null, "Price changed from " + Money.format(previousPrice));
    }

    public boolean sold(RealEstateListing listing, UUID buyer) {
        return push(listing.sellerId(), listing, RealEstateEventType.PROPERTY_SOLD, listing.price(),
                listing.taxAmount(), listing.sellerNetProceeds(), buyer,
                "Tax " + Money.format(listing.taxAmount()) + " • PayDay net "
                        + Money.format(listing.sellerNetProceeds()));
    }

    /**
     * The purchase notice goes to the buyer with the seller as the other player, while sold goes
     * to the seller with the buyer.
     */
    public boolean purchased(RealEstateListing listing, UUID buyer) {
        return push(buyer, listing, RealEstateEventType.PROPERTY_PURCHASED, listing.price(),
                null, null, listing.sellerId(), "Property purchased");
    }

    public boolean transferFailed(RealEstateListing listing, UUID recipient, String reason) {
        return push(recipient, listing, RealEstateEventType.PROPERTY_TRANSFER_FAILED, listing.price(),
                null, null, null, reason);
    }

    private boolean push(
            UUID recipient, RealEstateListing listing, RealEstateEventType type, Long amount,
            Long tax, Long net, UUID other, String message) {
        // Control characters become spaces before stripping, so a reason containing a newline
        // stays on one line; a null message becomes empty.
        message = (message == null ? "" : message.chars()
                .map(c -> Character.isISOControl(c) ? ' ' : c)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString()).strip();
        // Truncating to 256 characters keeps long reasons from tripping the entry constructor's
        // 256-character limit.
        if (message.length() > 256) message = message.substring(0, 256);
        // The id is built from the listing id, recipient, type, revision and message, not from the
        // time. Calling sold twice for the same listing revision therefore yields the same UUID,
        // and store.add rejects the second call. Duplicates are only caught while the first entry
        // is still among the recipient's retained 32.
        String key = type.name() + ":" + listing.revision() + ":" + message;
        UUID id = UUID.nameUUIDFromBytes(("kuronomics:real-estate-inbox:" + listing.id()
                + ":" + recipient + ":" + key).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        RealEstateInboxEntry entry = new RealEstateInboxEntry(id, type, System.currentTimeMillis(),
                listing.id(), listing.listingName(), amount, tax, net, other, message);
        if (!store.add(recipient, entry)) return false;
        // Saving happens only after a real insert, so a rejected duplicate causes no write.
        FinancialPersistence.save(server);
        var player = server.getPlayerList().getPlayer(recipient);
        // The live update is sent only to an online recipient whose open RealEstateMenu shows the
        // inbox. Anyone else sees the entry the next time entries is read.
        if (player != null && player.containerMenu instanceof de.norvovex.kuronomics.menu.RealEstateMenu menu
                && menu.inboxOpen()) {
            PacketDistributor.sendToPlayer(player, new RealEstateInboxUpdate(menu.containerId,
                    store.size(recipient), view(entry)));
        }
        return true;
    }

    private RealEstateInboxView view(RealEstateInboxEntry entry) {
        // The other player's name is resolved when the view is built, not stored. It falls back to
        // an empty string because the view rejects null.
        String other = entry.otherPlayer() == null ? "" : PlayerNames.get(server, entry.otherPlayer());
        return new RealEstateInboxView(entry.type(), entry.createdAt(), entry.listingName(), entry.amount(),
                entry.taxAmount(), entry.netAmount(), other, entry.message());
    }
}
