/*
 * Turns economy and auction events into mailbox entries, stores them per recipient and renders
 * them as display views. Every event method builds its entry through entry(), which derives a
 * name-based id from the reference, recipient, type and a discriminator, and then hands it to
 * push(). push() adds the entry to the store and, only if the store accepts it, sends a live
 * update to an online recipient viewing the ATM mailbox page. Player names come from the online
 * list, the store's remembered names or a name cache, and newly learned names are written back to
 * the store. Auction entries are filtered out of ATM views.
 */
package de.norvovex.kuronomics.mailbox;

import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.Receipt;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.economy.payday.PaydayService;
import de.norvovex.kuronomics.menu.MachineMenu;
import de.norvovex.kuronomics.network.MailboxUpdate;
import de.norvovex.kuronomics.util.PlayerNames;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MailboxService {
    private final MinecraftServer server;
    private final MailboxStore store;

    public MailboxService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        this.store = MailboxStore.get(server);
    }

    public void remember(UUID player, String name) { store.remember(player, name); }
    public List<MailboxEntry> entries(UUID recipient) { return store.newest(recipient); }

    public List<MailboxView> snapshot(UUID recipient) {
        return entries(recipient).stream().map(this::view).toList();
    }

    /**
     * Drops every entry isAuctionEntry flags, so auction mail appears only in snapshot, never in
     * the ATM list.
     */
    public List<MailboxView> atmSnapshot(UUID recipient) {
        return entries(recipient).stream().filter(entry -> !isAuctionEntry(entry)).map(this::view).toList();
    }

    /**
     * Returns false without notifying anyone when the store rejects the entry; otherwise returns
     * true whether or not a live update went out.
     */
    public boolean push(UUID recipient, MailboxEntry entry) {
        boolean added = store.add(recipient, entry);
        if (!added) return false;
        ServerPlayer player = server.getPlayerList().getPlayer(recipient);
        // Live update only when the recipient is looking at the ATM mailbox page
        if (player != null
                && !isAuctionEntry(entry)
                && player.containerMenu instanceof MachineMenu menu
                && menu.kind == MachineKind.ATM
                && menu.page == 4) {
            // The packet carries the open menu's container id, which ties the update to the screen
            // currently shown.
            PacketDistributor.sendToPlayer(player, new MailboxUpdate(menu.containerId, view(entry)));
        }
        return true;
    }

    /**
     * The discriminator is constant, so the id depends only on the transaction and recipient.
     */
    public boolean deposit(UUID recipient, long amount, long balance, UUID transaction, String subject) {
        return push(recipient, entry(transaction, recipient, MailboxEventType.DEPOSIT, "deposit",
                amount, balance, null, subject, List.of()));
    }

    public boolean withdrawal(UUID recipient, long amount, long balance, UUID transaction, String subject) {
        // Shop purchases, under either subject prefix, are stored with no balance; subject must
        // not be null, or startsWith throws.
        Long shownBalance = subject.startsWith("Server shop purchase:") || subject.startsWith("Bank Shop Purchase:")
                ? null : balance;
        return push(recipient, entry(transaction, recipient, MailboxEventType.WITHDRAWAL, "withdrawal",
                amount, shownBalance, null, subject, List.of()));
    }

    /**
     * Mails one transaction to both sides. Type and recipient differ per side, so the two ids
     * differ, and a null payer or receiver is simply skipped.
     */
    public void payment(UUID transaction, UUID payer, UUID receiver, long amount,
                        long payerBalance, Long receiverBalance, String subject) {
        // Names are recorded while the players are online, so later views can show them after they
        // log off.
        rememberOnline(payer);
        rememberOnline(receiver);
        if (payer != null) {
            push(payer, entry(transaction, payer, MailboxEventType.PAYMENT_SENT, "sent:" + subject,
                    amount, payerBalance, receiver, subject, List.of()));
        }
        if (receiver != null) {
            push(receiver, entry(transaction, receiver, MailboxEventType.PAYMENT_RECEIVED, "received:" + subject,
                    amount, receiverBalance, payer, subject, List.of()));
        }
    }

    /**
     * Receiver-only variant; the receiver balance may be null when it is not known.
     */
    public boolean paymentReceived(UUID transaction, UUID payer, UUID receiver, long amount,
                                   Long receiverBalance, String subject) {
        rememberOnline(payer);
        rememberOnline(receiver);
        return push(receiver, entry(transaction, receiver, MailboxEventType.PAYMENT_RECEIVED, "received:" + subject,
                amount, receiverBalance, payer, subject, List.of()));
    }

    public boolean payday(UUID recipient, UUID transaction, long opening, long closing,
                          List<MailboxDetail> details) {
        Long change;
        try {
            // Net change is closing minus opening, for example 1,000 to 750 gives -250; an
            // overflowing result leaves the report without an amount.
            change = Math.subtractExact(closing, opening);
            if (change == Long.MIN_VALUE) {
                change = null;
            }
        } catch (ArithmeticException overflow) {
            change = null;
        }
        // The opening balance goes first as an info line, followed by the caller's details in
        // their given order.
        List<MailboxDetail> report = new ArrayList<>(details.size() + 1);
        report.add(new MailboxDetail(MailboxDetail.Kind.INFO, "Old balance", opening));
        report.addAll(details);
        return push(recipient, entry(transaction, recipient, MailboxEventType.PAYDAY_REPORT, "payday",
                change, closing, null, "PayDay report", report));
    }

    public void payday(UUID recipient, PaydayService.Result result) {
        // Kind.valueOf throws IllegalArgumentException if an item kind has no constant of the same
        // name in MailboxDetail.Kind.
        List<MailboxDetail> details = result.items().stream()
                .map(item -> new MailboxDetail(
                        MailboxDetail.Kind.valueOf(item.kind().name()),
                        item.label(),
                        item.amount()))
                .toList();
        // The report, rent warnings, receipts and cancellation notices all reuse the payday
        // reference; their ids stay apart through type, recipient and discriminator.
        payday(recipient, result.reference(), result.opening(), result.closing(), details);
        for (PaydayService.RentWarning warning : result.rentWarnings()) {
            rentWarning(recipient, result.reference(), warning.estate(), warning.amount());
        }
        for (Receipt received : result.received()) {
            // Each receipt is mailed to its own recipient, with the payday player recorded as
            // payer; two receipts to the same recipient with the same description get the same id.
            paymentReceived(result.reference(), recipient, received.recipient(), received.amount(), null,
                    received.description());
        }
        for (RecurringPayment cancelled : result.cancelled()) {
            if (cancelled.receiver() != null) {
                // The reference passed to system() comes from stableReference applied to the
                // payday reference, receiver and contract name.
                system(cancelled.receiver(), EconomyService.stableReference(
                                "contract-cancelled", result.reference() + ":" + cancelled.receiver()
                                        + ":" + cancelled.name()),
                        "Contract cancelled: " + cancelled.name(),
                        List.of(new MailboxDetail(MailboxDetail.Kind.WARNING, "Payment was not received",
                                cancelled.amount())));
            }
        }
    }

    public boolean rentWarning(UUID recipient, UUID transaction, String estate, long amount) {
        // The estate is both discriminator and subject, giving one warning per estate under a
        // given reference.
        return push(recipient, entry(transaction, recipient, MailboxEventType.RENT_WARNING, estate,
                amount, null, null, estate, List.of(new MailboxDetail(
                        MailboxDetail.Kind.WARNING, "Rent could not be paid", amount))));
    }

    public boolean auctionOutbid(UUID transition, UUID previousBidder, UUID newBidder, String itemName,
                                 long previousBid, long newBid) {
        rememberOnline(previousBidder);
        rememberOnline(newBidder);
        // Only the previous bidder is mailed; the entry amount is the new highest bid.
        return push(previousBidder, entry(transition, previousBidder, MailboxEventType.AUCTION_OUTBID,
                "outbid", newBid, null, newBidder, itemName, List.of(
                        new MailboxDetail(MailboxDetail.Kind.INFO, "Your previous bid", previousBid),
                        new MailboxDetail(MailboxDetail.Kind.WARNING, "New highest bid", newBid))));
    }

    public boolean auctionNoBids(UUID settlement, UUID seller, String asset) {
        return push(seller, entry(settlement, seller, MailboxEventType.AUCTION_NO_BIDS, "no-bids",
                null, null, null, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.WARNING, "Auction ended without bids", null))));
    }

    public boolean auctionWon(UUID settlement, UUID winner, UUID seller, String asset, long amount) {
        rememberOnline(winner);
        rememberOnline(seller);
        // Winner and seller both receive AUCTION_WON for the same settlement; their different
        // recipients and discriminators keep the two ids distinct.
        return push(winner, entry(settlement, winner, MailboxEventType.AUCTION_WON,
                "awaiting-payment", amount, null, seller, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.WARNING, "Payment is due at PayDay", amount))));
    }

    public boolean auctionAwaitingSeller(UUID settlement, UUID seller, UUID winner, String asset, long amount) {
        rememberOnline(seller);
        rememberOnline(winner);
        return push(seller, entry(settlement, seller, MailboxEventType.AUCTION_WON,
                "awaiting-buyer-payment", amount, null, winner, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.INFO, "Waiting for the winner's PayDay", amount))));
    }

    public boolean auctionPaymentCompleted(UUID settlement, UUID winner, UUID seller, String asset, long amount) {
        rememberOnline(winner);
        rememberOnline(seller);
        return push(winner, entry(settlement, winner, MailboxEventType.AUCTION_PAYMENT_COMPLETED,
                "payment-completed", amount, null, seller, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.INCOMING, "Purchase ready to claim", amount))));
    }

    /**
     * The recipient and counterparty are caller-chosen, so this one method covers whichever party
     * is notified.
     */
    public boolean auctionPaymentTimeout(UUID settlement, UUID recipient, UUID otherPlayer,
                                         String asset, long amount) {
        rememberOnline(recipient);
        rememberOnline(otherPlayer);
        return push(recipient, entry(settlement, recipient, MailboxEventType.AUCTION_PAYMENT_TIMEOUT,
                "payment-timeout", amount, null, otherPlayer, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.WARNING, "Auction cancelled: payment unavailable", amount))));
    }

    public boolean auctionSold(UUID settlement, UUID seller, UUID winner, String asset,
                               long gross, long saleTax, long net) {
        rememberOnline(seller);
        rememberOnline(winner);
        // The entry's headline amount is the net figure; gross and tax appear only as details.
        return push(seller, entry(settlement, seller, MailboxEventType.AUCTION_SOLD,
                "sold", net, null, winner, asset, List.of(
                        new MailboxDetail(MailboxDetail.Kind.INFO, "Gross winning bid", gross),
                        new MailboxDetail(MailboxDetail.Kind.OUTGOING, "Auction sale tax", saleTax),
                        new MailboxDetail(MailboxDetail.Kind.INCOMING, "Net added to PayDay", net))));
    }

    public boolean auctionReturned(UUID settlement, UUID seller, String asset, String reason) {
        // The reason is part of the discriminator, so different reasons for one settlement yield
        // separate entries.
        return push(seller, entry(settlement, seller, MailboxEventType.AUCTION_RETURNED,
                "returned:" + reason, null, null, null, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.WARNING, reason, null))));
    }

    public boolean auctionClaimReady(UUID claim, UUID owner, String asset, String reason) {
        return push(owner, entry(claim, owner, MailboxEventType.AUCTION_CLAIM_READY,
                "claim-ready:" + reason, null, null, null, asset, List.of(new MailboxDetail(
                        MailboxDetail.Kind.INCOMING, "Ready in Auction Inbox", null))));
    }

    public boolean system(UUID recipient, UUID reference, String subject, List<MailboxDetail> details) {
        // The subject doubles as discriminator, so distinct subjects under one reference get
        // separate ids.
        return push(recipient, entry(reference, recipient, MailboxEventType.SYSTEM, subject,
                null, null, null, subject, details));
    }

    private MailboxEntry entry(UUID transaction, UUID recipient, MailboxEventType type,
                               String discriminator, Long amount, Long balance, UUID otherPlayer,
                               String subject, List<MailboxDetail> details) {
        // Example key for a deposit: "<transaction>:<recipient>:DEPOSIT:deposit". The same inputs
        // always give the same id, while createdAt comes from the current time.
        String key = transaction + ":" + recipient + ":" + type + ":" + discriminator;
        // nameUUIDFromBytes makes an MD5-based version 3 UUID from the prefixed key.
        UUID id = UUID.nameUUIDFromBytes(("kuronomics:mailbox:" + key)
                .getBytes(StandardCharsets.UTF_8));
        return new MailboxEntry(id, type, System.currentTimeMillis(), amount, balance,
                otherPlayer, subject, details);
    }

    /**
     * Matches on the type prefix or on "auction" anywhere in the lower-cased subject, so a SYSTEM
     * or payment entry whose subject mentions an auction is treated as auction mail too.
     */
    private static boolean isAuctionEntry(MailboxEntry entry) {
        if (entry.type().name().startsWith("AUCTION_")) return true;
        String subject = entry.subject().toLowerCase(Locale.ROOT);
        return subject.contains("auction");
    }

    private MailboxView view(MailboxEntry entry) {
        // Entries with no counterparty show "Bank".
        String other = entry.otherPlayer() == null ? "Bank" : name(entry.otherPlayer());
        String subject = PlayerNames.resolve(entry.subject(), this::name);
        // Shop prefixes are reworded for display only; the stored entry keeps its original
        // subject.
        if (subject.startsWith("Server shop purchase:")) {
            subject = "Bank Shop Purchase:" + subject.substring("Server shop purchase:".length());
        } else if (subject.startsWith("Server shop sale:")) {
            subject = "Bank Shop Sale:" + subject.substring("Server shop sale:".length());
        }
        // Rebuilding each detail passes the name-resolved label through MailboxDetail's
        // constructor again, so it is re-stripped and cut back to 256 characters.
        List<MailboxDetail> details = entry.details().stream()
                .map(detail -> new MailboxDetail(detail.kind(),
                        PlayerNames.resolve(detail.label(), this::name), detail.amount()))
                .toList();
        return new MailboxView(entry.type(), entry.createdAt(), entry.amount(), entry.balance(),
                other, subject, details);
    }

    /**
     * Null ids and offline players are ignored; only online players' current names are stored.
     */
    private void rememberOnline(UUID id) {
        if (id == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            store.remember(id, player.getGameProfile().getName());
        }
    }

    /**
     * Looks names up in order: online player (refreshing the stored name), name remembered by the
     * store, then the PlayerNames cache.
     */
    private String name(UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            store.remember(id, online.getGameProfile().getName());
            return online.getGameProfile().getName();
        }
        String known = store.knownName(id);
        if (known != null) return known;
        String cached = PlayerNames.get(server, id);
        // The "Unknown player" fallback is never stored, so a later lookup can still find the real
        // name.
        if (!cached.equals("Unknown player")) {
            store.remember(id, cached);
        }
        return cached;
    }
}
