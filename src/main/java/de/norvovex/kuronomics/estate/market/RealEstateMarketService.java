/*
 * Runs the server-side real-estate marketplace: sellers list locked properties, buyers browse or
 * search them, and purchases are settled through a stored, step-by-step settlement. Every public
 * entry point checks that it runs on the server thread, and every change to the market store or
 * the ledger is followed by a save. Reads pass each active listing through revalidate, which may
 * invalidate it as a side effect if the property is no longer marketable. purchase records a
 * settlement and hands it to advance, which walks payment, property transfer, seller payout and
 * completion. Each step is saved before the next, so recover can resume an interrupted settlement,
 * and fail and finishFailure roll back with a refund.
 */
package de.norvovex.kuronomics.estate.market;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.Breakdown;
import de.norvovex.kuronomics.estate.PropertyLockStore;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.estate.PropertyService.MarketplaceTransferStatus;
import de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseSettlement;
import de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxService;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import static de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.SourceType.REAL_ESTATE_SALE;
import static de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.calculate;
import static de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.queuePayout;
import static de.norvovex.kuronomics.estate.PropertyLockStore.Purpose.MARKETPLACE;
import static de.norvovex.kuronomics.estate.market.RealEstateListing.State.ACTIVE;
import static de.norvovex.kuronomics.estate.market.RealEstateListing.State.CANCELLED;
import static de.norvovex.kuronomics.estate.market.RealEstateListing.State.INVALIDATED;
import static de.norvovex.kuronomics.estate.market.RealEstateListing.State.SETTLEMENT_PENDING;
import static de.norvovex.kuronomics.estate.market.RealEstateListing.State.SOLD;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.COMPLETED;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.CREATED;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.FAILED;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.PAYMENT_CAPTURED;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.PROPERTY_TRANSFERRED;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.ROLLBACK_PENDING;
import static de.norvovex.kuronomics.estate.market.RealEstateMarketStore.PurchaseState.SELLER_PAYOUT_QUEUED;

public final class RealEstateMarketService {
    /**
     * The clock supplies epoch milliseconds for timestamps; any negative reading is rejected in
     * now() and createListing.
     */
    private final MinecraftServer server; private final RealEstateMarketStore store; private final PropertyService properties; private final LongSupplier clock;
    public RealEstateMarketService(MinecraftServer server){ this(server, System::currentTimeMillis); }
    /**
     * The thread check runs before the store is fetched, so a construction off the server thread
     * fails before touching shared state.
     */
    public RealEstateMarketService(MinecraftServer server, LongSupplier clock){ this.server=Objects.requireNonNull(server); this.clock=Objects.requireNonNull(clock); checkThread(); this.store=RealEstateMarketStore.get(server); this.properties=new PropertyService(server); }

    /**
     * Every read path returns empty results while the property integration is down, rather than
     * invalidating listings it cannot check.
     */
    public boolean available(){ return properties.integrationAvailable(); }
    public record CatalogPage(List<RealEstateListing> listings,int total,int page){}
    /**
     * Page size must be 1 to 32; the requested page is clamped instead of rejected.
     */
    public CatalogPage catalogPage(String query,int sort,UUID sellerId,int requestedPage,int pageSize){
        checkThread(); if(pageSize<1||pageSize>32) throw new IllegalArgumentException("Invalid catalog page size");
        if(!available()) return new CatalogPage(List.of(),0,0);
        // checked counts revalidations across all passes of the loop below, so the rebuild stops
        // after 32 checks even if listings keep dropping out.
        String clean=text(query,"Search",64,false); int checked=0; List<RealEstateListing> full; int page; List<RealEstateListing> view; boolean changed;
        // Rebuild the page while revalidation drops listings, bounded by the number of listings checked.
        do{
            // Clamp example: 10 listings at page size 4 give last index (10-1)/4 = 2, so page 5
            // becomes 2 and page -1 becomes 0; an empty list gives (0-1)/4 = 0 under Java
            // truncation.
            full=RealEstateCatalog.view(server,store,clean,sort,sellerId); page=Math.max(0,Math.min(requestedPage,Math.max(0,(full.size()-1)/pageSize)));
            int start=page*pageSize; int end=Math.min(full.size(),start+pageSize); view=new ArrayList<>(); changed=false;
            // A listing that stops being ACTIVE on revalidation is left out and forces another
            // pass, since the catalog shifted under this page.
            for(int i=start;i<end;i++){ RealEstateListing listing=revalidate(full.get(i)); checked++; if(listing.state()==ACTIVE) view.add(listing); else changed=true; }
        }while(changed&&checked<32);
        // When anything was dropped, the total is recomputed from a fresh view so it matches the
        // catalog after the invalidations.
        return new CatalogPage(List.copyOf(view),changed?RealEstateCatalog.view(server,store,clean,sort,sellerId).size():full.size(),page);
    }
    public record CreateResult(RealEstateListing listing,boolean created){}
    /**
     * Idempotent by requestId: repeating the same request returns the stored listing with
     * created=false, while reusing the ID with other details is rejected.
     */
    public CreateResult createListing(UUID requestId,UUID sellerId,String propertyId,String listingName,String location,String description,long price){
        checkThread(); properties.requireIntegration(); Objects.requireNonNull(requestId); Objects.requireNonNull(sellerId); Objects.requireNonNull(propertyId); Money.positive(price);
        propertyId=text(propertyId,"Property reference",512,true); listingName=text(listingName,"Listing name",RealEstateListing.NAME_LIMIT,true); location=text(location,"Location",RealEstateListing.LOCATION_LIMIT,true); description=text(description,"Description",RealEstateListing.DESCRIPTION_LIMIT,false);
        // The fingerprint of the cleaned inputs is what a repeated request is compared against.
        String fingerprint=fingerprint(sellerId,propertyId,listingName,location,description,price);
        RealEstateListing existing=store.byReference(requestId); if(existing!=null){ if(!existing.creationFingerprint().equals(fingerprint)) throw new IllegalArgumentException("Listing request was already used for different property details."); return new CreateResult(existing,false); }
        // The listing ID is derived from the request ID; finding it already taken while no listing
        // carries this request is treated as a collision rather than a replay.
        UUID listingId=EconomyService.stableReference("real-estate-listing",requestId.toString());
        RealEstateListing colliding=store.listing(listingId); if(colliding!=null) throw new IllegalStateException("Real-estate listing ID collision");
        if(store.activeForProperty(propertyId)!=null) throw new IllegalArgumentException("This property is already listed.");
        // Checks that the seller may sell this property and returns the details copied into the
        // listing, including the name, dimension and footprint.
        PropertyService.PropertyDetails property=properties.requireMarketable(sellerId,propertyId,listingId);
        // The tax basis points in force now are stored in the listing, and later tax and payout
        // figures use that stored value.
        int taxBasisPoints=configuredTaxBasisPoints(); long time=clock.getAsLong(); if(time<0L) throw new IllegalStateException("Invalid server time");
        RealEstateListing listing=new RealEstateListing(listingId,requestId,fingerprint,propertyId,sellerId,listingName,location,description,price,property.displayName(),property.dimension(),property.width(),property.length(),taxBasisPoints,ACTIVE,"",0L,time,time);
        // The property is locked before the listing is stored; if storing or saving throws, the
        // lock is released again, and any unlock error is attached as suppressed to the original
        // exception.
        properties.lockForMarketplace(sellerId,propertyId,listingId); try{ store.add(listing); save(); } catch(RuntimeException e){ try{properties.unlockMarketplace(sellerId,propertyId,listingId);}catch(RuntimeException inner){e.addSuppressed(inner);} throw e; }
        // Inbox notice and menu refresh come only after the listing is saved.
        new RealEstateInboxService(server).listed(listing); RealEstateMenu.refreshListing(server,listing.id()); return new CreateResult(listing,true);
    }

    /**
     * Only ACTIVE listings are revalidated; other states are returned as stored.
     */
    public Optional<RealEstateListing> getListing(UUID id){ checkThread(); RealEstateListing listing=store.listing(Objects.requireNonNull(id)); if(listing==null) return Optional.empty(); return Optional.of(listing.state()==ACTIVE?revalidate(listing):listing); }
    public List<RealEstateListing> activeListings(){ checkThread(); if(!available()) return List.of(); List<RealEstateListing> result=new ArrayList<>(); for(RealEstateListing listing:store.activeListings()){ RealEstateListing current=revalidate(listing); if(current.state()==ACTIVE) result.add(current); } return List.copyOf(result); }
    /**
     * The query is lowercased and split on whitespace into distinct tokens, and every token must
     * occur as a substring of the listing's searchable text; "Red  house" needs both "red" and
     * "house". A blank query returns all active listings.
     */
    public List<RealEstateListing> search(String query){ checkThread(); query=text(query,"Search",64,false).toLowerCase(Locale.ROOT); if(query.isEmpty()) return activeListings(); List<String> tokens=Arrays.stream(query.split("\\s+")).filter(v->!v.isBlank()).distinct().toList(); return activeListings().stream().filter(l->{ String haystack=searchable(l); return tokens.stream().allMatch(haystack::contains);}).toList(); }
    /**
     * Unlike activeListings, every state of the seller's listings is kept, each revalidated,
     * newest first.
     */
    public List<RealEstateListing> getSellerListings(UUID sellerId){ checkThread(); Objects.requireNonNull(sellerId); if(!available()) return List.of(); List<RealEstateListing> result=new ArrayList<>(); for(RealEstateListing listing:store.sellerListings(sellerId)){result.add(revalidate(listing));} return sorted(result); }

    /**
     * The expected revision must match the stored one before anything changes, then revalidation
     * must still leave the listing ACTIVE. A price-change notice is sent only when the new price
     * differs from the old.
     */
    public RealEstateListing updateListing(UUID sellerId,UUID listingId,long expectedRevision,String name,String location,String description,long newPrice){ checkThread(); properties.requireIntegration(); Money.positive(newPrice); RealEstateListing listing=requireSellerActive(sellerId,listingId,expectedRevision); listing=revalidate(listing); if(listing.state()!=ACTIVE) throw new IllegalStateException("This listing is no longer active: "+listing.invalidReason()); RealEstateListing updated=listing.metadata(text(name,"Listing name",RealEstateListing.NAME_LIMIT,true),text(location,"Location",RealEstateListing.LOCATION_LIMIT,true),text(description,"Description",RealEstateListing.DESCRIPTION_LIMIT,false),newPrice,now()); store.replace(updated); save(); if(updated.price()!=listing.price()) new RealEstateInboxService(server).priceChanged(updated,listing.price()); RealEstateMenu.refreshListing(server,updated.id()); return updated; }
    /**
     * The CANCELLED state is saved before the marketplace lock is released, and the listing is not
     * revalidated first.
     */
    public RealEstateListing cancelListing(UUID sellerId,UUID listingId,long expectedRevision){ checkThread(); RealEstateListing active=requireSellerActive(sellerId,listingId,expectedRevision); RealEstateListing cancelled=active.transition(CANCELLED,"",now()); store.replace(cancelled); save(); releaseMatchingLock(cancelled); new RealEstateInboxService(server).cancelled(cancelled); RealEstateMenu.refreshListing(server,cancelled.id()); return cancelled; }

    public record PurchaseResult(RealEstateListing listing,UUID settlementId,boolean completed,boolean replayed){}
    /**
     * requestId is recorded in a new settlement, but replays are recognised by listing and buyer,
     * not by request.
     */
    public PurchaseResult purchase(UUID requestId,UUID buyerId,UUID listingId,long expectedRevision){
        checkThread(); properties.requireIntegration(); Objects.requireNonNull(requestId); Objects.requireNonNull(buyerId); Objects.requireNonNull(listingId);
        // A listing has at most one settlement, since its ID comes from the listing ID. The same
        // buyer resumes it and gets replayed=true, while any other buyer is turned away.
        PurchaseSettlement settlement=store.settlement(listingId); if(settlement!=null){ if(!settlement.buyerId().equals(buyerId)) throw new IllegalStateException("This property is already being purchased or has been sold."); boolean done=advance(settlement); return new PurchaseResult(requireListing(listingId),settlement.id(),done,true); }
        // Checks run in order: pending registration, ACTIVE state, revision, not the seller's own
        // listing, revalidation, transfer READY with this listing's lock held, buyer account
        // active, and available balance at least the price. Money is only taken later in advance.
        RealEstateListing listing=requireListing(listingId); if(properties.awaitingRegistration(listing.propertyId())) throw new IllegalStateException("This property needs administrator review with /estate setprice."); if(listing.state()!=ACTIVE) throw new IllegalStateException("This listing is no longer active."); if(listing.revision()!=expectedRevision) throw new IllegalStateException("This listing changed. Review it and try again."); if(listing.sellerId().equals(buyerId)) throw new IllegalArgumentException("You cannot buy your own property."); listing=revalidate(listing); if(listing.state()!=ACTIVE) throw new IllegalStateException("This property is no longer available."); if(properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),buyerId)!=PropertyService.MarketplaceTransferStatus.READY || !properties.isLockedForMarketplace(listing.propertyId(),listing.id(),listing.sellerId())) throw new IllegalStateException("The property's ownership or market lock is no longer valid."); EconomyService economy=economy(); economy.requireActive(buyerId); if(economy.getAvailableBalance(buyerId)<listing.price()) throw new IllegalArgumentException("Your current balance is insufficient.");
        // Tax and net come from the listing, and so from the basis points fixed when it was
        // created.
        long tax=listing.taxAmount(); long net=listing.sellerNetProceeds(); long time=now(); UUID settlementId=EconomyService.stableReference("real-estate-settlement",listing.id().toString());
        // The settlement and the SETTLEMENT_PENDING listing are saved before any money moves, so
        // recover finds the purchase even if advance fails at once.
        settlement=new PurchaseSettlement(settlementId,requestId,listing.id(),listing.sellerId(),buyerId,listing.price(),tax,net,PurchaseState.CREATED,"",time,time); RealEstateListing purchasing=listing.transition(SETTLEMENT_PENDING,"",time); store.prepareSettlement(settlement); store.replace(purchasing); save(); boolean done=advance(settlement); RealEstateMenu.refreshListing(server,listing.id()); return new PurchaseResult(requireListing(listingId),settlementId,done,false); }

    /**
     * Stuck settlements are retried first, each isolated by its own catch, and active listings are
     * revalidated next. Last, each marketplace lock is kept only if it points at a listing for the
     * same property and seller that is ACTIVE, or SETTLEMENT_PENDING with a settlement that is not
     * FAILED. Other locks are released unless they carry a transfer target.
     */
    public void recover(){ checkThread(); if(!available()) return; for(PurchaseSettlement s:List.copyOf(store.settlements())) if(s.state()!=PurchaseState.COMPLETED&&s.state()!=PurchaseState.FAILED) try{advance(s);}catch(RuntimeException e){ /* one stuck settlement must not stop recovery of the others */ } for(RealEstateListing listing:List.copyOf(store.activeListings())) revalidate(listing); for(PropertyLockStore.Lock lock:properties.marketplaceLocks()){ RealEstateListing listing=store.listing(lock.operationId()); PurchaseSettlement settlement=listing==null?null:store.settlement(listing.id()); boolean expected=listing!=null&&listing.propertyId().equals(lock.propertyId())&&listing.sellerId().equals(lock.sellerId())&&(listing.state()==ACTIVE||listing.state()==SETTLEMENT_PENDING&&settlement!=null&&settlement.state()!=PurchaseState.FAILED); if(!expected&&lock.transferTarget()==null) properties.unlockMarketplace(lock.sellerId(),lock.propertyId(),lock.operationId()); } }
    /**
     * Already non-active listings come back unchanged, so repeating the call has no effect; the
     * reason must be non-empty.
     */
    public RealEstateListing invalidateListing(UUID id,String reason){ checkThread(); RealEstateListing listing=Optional.ofNullable(store.listing(Objects.requireNonNull(id))).orElseThrow(()->new IllegalArgumentException("Unknown real-estate listing.")); if(listing.state()!=ACTIVE) return listing; return invalidate(listing,text(reason,"Invalidation reason",RealEstateListing.REASON_LIMIT,true)); }

    /**
     * The static helpers below apply the marketplace tax rules for the REAL_ESTATE_SALE source
     * type to any price and rate.
     */
    public static int configuredTaxBasisPoints(){ return MarketplaceTaxService.configuredBasisPoints(REAL_ESTATE_SALE); }
    public static long taxAmount(long price,int basisPoints){ return calculate(REAL_ESTATE_SALE,price,basisPoints).tax(); }
    public static long sellerNetProceeds(long price,int basisPoints){ return calculate(REAL_ESTATE_SALE,price,basisPoints).net(); }

    /**
     * Returns the listing unchanged when it is not ACTIVE, when the integration is down, or when
     * its property awaits registration.
     */
    private RealEstateListing revalidate(RealEstateListing listing){
        // Any exception from the marketability check turns into an invalidation that uses the
        // exception message as the reason.
        if(listing.state()!=ACTIVE||!available()) return listing; if(properties.awaitingRegistration(listing.propertyId())) return listing; try{properties.requireMarketable(listing.sellerId(),listing.propertyId(),listing.id());}catch(RuntimeException e){return invalidate(listing,safeReason(e.getMessage()));}
        // If the property has no lock at all, this listing's marketplace lock is put back; a lock
        // held for some other purpose is left alone.
        if(properties.lock(listing.propertyId()).isEmpty()) properties.lockForMarketplace(listing.sellerId(),listing.propertyId(),listing.id()); return listing;
    }
    /**
     * The invalid state is saved before the lock is released and the notices go out.
     */
    private RealEstateListing invalidate(RealEstateListing listing,String reason){ RealEstateListing invalid=listing.transition(INVALIDATED,reason,now()); store.replace(invalid); save(); releaseMatchingLock(invalid); new RealEstateInboxService(server).invalidated(invalid); RealEstateMenu.refreshListing(server,invalid.id()); return invalid; }

    /**
     * Each block below runs when the settlement reaches its state, so one call can move from
     * CREATED to COMPLETED. Returns true when completed, and false when the purchase failed or
     * waits on the property integration.
     */
    private boolean advance(PurchaseSettlement work){
        // The passed settlement is only a handle; the stored copy decides the state, so a stale
        // object cannot replay an old step. A FAILED settlement throws its stored reason.
        PurchaseSettlement settlement=store.settlement(work.listingId()); if(settlement==null||!settlement.id().equals(work.id())) throw new IllegalStateException("Purchase settlement is missing."); if(settlement.state()==COMPLETED) return true; if(settlement.state()==FAILED) throw new IllegalStateException(settlement.failureReason());
        RealEstateListing listing=requireListing(settlement.listingId()); EconomyService economy=economy();
        // A rollback that was already started is finished rather than retried forward.
        if(settlement.state()==ROLLBACK_PENDING) return finishFailure(settlement,listing);
        // If the integration is UNAVAILABLE, the settlement stays CREATED for a later retry, and
        // any other non-READY status fails it before payment. The withdrawal is tagged with the
        // debit reference that finishFailure later checks to decide on a refund.
        if(settlement.state()==CREATED){ MarketplaceTransferStatus status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); if(status==MarketplaceTransferStatus.UNAVAILABLE) return false; if(status!=MarketplaceTransferStatus.READY) return fail(settlement,listing,"Property could not be validated before payment."); try{ economy.withdraw(settlement.buyerId(),settlement.gross(),debitReference(settlement.id()),"Real Estate purchase: "+listing.listingName()); save(); }catch(IllegalArgumentException|ArithmeticException e){return fail(settlement,listing,safeSettlementReason(e.getMessage()));} settlement=settlement.progress(PAYMENT_CAPTURED,"",now()); store.replaceSettlement(settlement); save(); }
        // If the transfer throws, the status is read again: READY or INVALID fails with a refund,
        // UNAVAILABLE leaves the payment held and tells the buyer, and TRANSFERRED falls through.
        if(settlement.state()==PAYMENT_CAPTURED){ MarketplaceTransferStatus status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); if(status==MarketplaceTransferStatus.READY) try{ properties.transferMarketplaceToBuyer(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); }catch(RuntimeException e){ status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); if(status==MarketplaceTransferStatus.READY||status==MarketplaceTransferStatus.INVALID) return fail(settlement,listing,safeSettlementReason(e.getMessage())); if(status==MarketplaceTransferStatus.UNAVAILABLE){notifyTransferPending(settlement,listing,e.getMessage()); return false;} }
            // When the status already reads TRANSFERRED, the transfer call is made again. An
            // exception leaves the settlement at PAYMENT_CAPTURED and returns false.
            if(status==MarketplaceTransferStatus.TRANSFERRED) try{ properties.transferMarketplaceToBuyer(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); }catch(RuntimeException e){ notifyTransferPending(settlement,listing,e.getMessage()); return false; }
            // Only a confirmed TRANSFERRED status moves the settlement forward, and any other
            // unexpected status throws, keeping the settlement at PAYMENT_CAPTURED for recovery.
            status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); if(status==MarketplaceTransferStatus.INVALID) return fail(settlement,listing,"Property ownership or validity changed before transfer."); if(status==MarketplaceTransferStatus.UNAVAILABLE){notifyTransferPending(settlement,listing,"Property integration is temporarily unavailable."); return false;} if(status!=MarketplaceTransferStatus.TRANSFERRED) throw new IllegalStateException("Property transfer remains pending recovery."); settlement=settlement.progress(PROPERTY_TRANSFERRED,"",now()); store.replaceSettlement(settlement); save(); }
        // The payout is queued only if its reference has not been processed yet, so re-entering
        // this state after a crash queues it once. The description text uses the listing's price,
        // tax and net.
        if(settlement.state()==PROPERTY_TRANSFERRED){ UUID payoutId=payoutReference(settlement.id()); if(!economy.isTransactionProcessed(payoutId)) queuePayout(economy,settlement.sellerId(),payoutId,new Breakdown(REAL_ESTATE_SALE,settlement.gross(),listing.taxBasisPoints(),settlement.tax(),settlement.net()),"Property Sale "+listing.listingName()+" (gross "+Money.format(listing.price())+" - market tax "+Money.format(listing.taxAmount())+" = net "+Money.format(listing.sellerNetProceeds())+")"); save(); settlement=settlement.progress(SELLER_PAYOUT_QUEUED,"",now()); store.replaceSettlement(settlement); save(); }
        // The listing is marked SOLD only once. The chat message is sent only when the seller
        // inbox notice reports true and the seller is online.
        if(settlement.state()==SELLER_PAYOUT_QUEUED){ if(listing.state()!=SOLD){ listing=listing.transition(SOLD,"",now()); store.replace(listing); save(); } RealEstateInboxService inbox=new RealEstateInboxService(server); boolean sold=inbox.sold(listing,settlement.buyerId()); inbox.purchased(listing,settlement.buyerId()); if(sold){ ServerPlayer seller=server.getPlayerList().getPlayer(settlement.sellerId()); if(seller!=null) seller.sendSystemMessage(Component.literal("[Real Estate] ").withStyle(ChatFormatting.DARK_AQUA).append(Component.literal("One of your listings has been purchased.").withStyle(ChatFormatting.GREEN))); } settlement=settlement.progress(COMPLETED,"",now()); store.replaceSettlement(settlement); save(); RealEstateMenu.refreshListing(server,listing.id()); return true; }
        return settlement.state()==COMPLETED;
    }
    /**
     * Refuses to roll back while the property is transferred or its status cannot be read, since
     * refunding then could leave the buyer with both money and property. Otherwise it records
     * ROLLBACK_PENDING with the cleaned reason before undoing anything.
     */
    private boolean fail(PurchaseSettlement settlement,RealEstateListing listing,String reason){ MarketplaceTransferStatus status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); if(status==MarketplaceTransferStatus.TRANSFERRED||status==MarketplaceTransferStatus.UNAVAILABLE) throw new IllegalStateException("Property transfer requires recovery before a refund can be finalized."); reason=safeSettlementReason(reason); PurchaseSettlement failing=settlement.progress(PurchaseState.ROLLBACK_PENDING,reason,now()); store.replaceSettlement(failing); save(); return finishFailure(failing,listing); }
    private boolean finishFailure(PurchaseSettlement settlement,RealEstateListing listing){
        // Ledger lookups by the settlement's debit and refund references show what money has
        // moved, and the property status shows where the property stands.
        MarketplaceTransferStatus status=properties.marketplaceTransferStatus(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId()); EconomyService economy=economy(); boolean debited=economy.isTransactionProcessed(debitReference(settlement.id())); boolean refunded=economy.isTransactionProcessed(refundReference(settlement.id()));
        // If the property reached the buyer and no refund was made, the sale is completed instead
        // of rolled back, by moving to PROPERTY_TRANSFERRED and advancing.
        if(status==MarketplaceTransferStatus.TRANSFERRED&&!refunded){ PurchaseSettlement transferred=settlement.progress(PROPERTY_TRANSFERRED,"",now()); store.replaceSettlement(transferred); save(); return advance(transferred); }
        if(status==MarketplaceTransferStatus.TRANSFERRED||status==MarketplaceTransferStatus.UNAVAILABLE) throw new IllegalStateException("Property rollback requires recovery before it can be finalized.");
        // Only a buyer whose debit was processed is refunded, with the deposit tagged by the
        // refund reference.
        if(debited){ economy().deposit(settlement.buyerId(),settlement.gross(),refundReference(settlement.id()),"Refund for failed Real Estate purchase: "+listing.listingName()); save(); }
        properties.abortMarketplaceTransfer(listing.propertyId(),listing.id(),listing.sellerId(),settlement.buyerId());
        // The listing is invalidated with the failure reason unless it already is. Its replace is
        // saved together with the settlement by the single save below.
        String reason=settlement.failureReason(); RealEstateListing invalid=listing.state()==INVALIDATED?listing:listing.transition(INVALIDATED,safeReason(reason),now()); if(invalid!=listing) store.replace(invalid);
        // Buyer and seller each get a failure notice; the buyer's wording depends on whether
        // payment had been taken.
        PurchaseSettlement failed=settlement.progress(FAILED,reason,now()); store.replaceSettlement(failed); save(); var inbox=new RealEstateInboxService(server); String buyerMessage=debited?"Purchase failed; payment refunded: "+reason:"Purchase failed before payment: "+reason; inbox.transferFailed(invalid,settlement.buyerId(),buyerMessage); inbox.transferFailed(invalid,settlement.sellerId(),"Property sale failed: "+reason); RealEstateMenu.refreshListing(server,listing.id()); return false;
    }
    private void notifyTransferPending(PurchaseSettlement settlement,RealEstateListing listing,String reason){ new RealEstateInboxService(server).transferFailed(listing,settlement.buyerId(),"Payment secured; property transfer is pending recovery: "+safeSettlementReason(reason)); }
    /**
     * The lock is released only when it is a marketplace lock held by this listing's ID and
     * seller, so another operation's lock on the property survives.
     */
    private void releaseMatchingLock(RealEstateListing listing){ properties.lock(listing.propertyId()).filter(l->l.purpose()==MARKETPLACE&&l.operationId().equals(listing.id())&&l.sellerId().equals(listing.sellerId())).ifPresent(l->properties.unlockMarketplace(listing.sellerId(),listing.propertyId(),listing.id())); }
    /**
     * Checks run in order: the listing exists, belongs to the seller, is ACTIVE, and matches the
     * expected revision.
     */
    private RealEstateListing requireSellerActive(UUID sellerId,UUID id,long revision){ Objects.requireNonNull(sellerId); Objects.requireNonNull(id); RealEstateListing listing=Optional.ofNullable(store.listing(id)).orElseThrow(()->new IllegalArgumentException("Unknown real-estate listing.")); if(!listing.sellerId().equals(sellerId)) throw new IllegalArgumentException("You do not own this listing."); if(listing.state()!=ACTIVE) throw new IllegalStateException("This listing is no longer active."); if(listing.revision()!=revision) throw new IllegalStateException("This listing changed. Review it and try again."); return listing; }
    private RealEstateListing requireListing(UUID id){ return Optional.ofNullable(store.listing(id)).orElseThrow(()->new IllegalArgumentException("Unknown real-estate listing.")); }
    /**
     * A fresh EconomyService is built over the server's ledger on each call.
     */
    private EconomyService economy(){ return new EconomyService(EconomyLedger.get(server)); }
    /**
     * Three separate namespaces derive distinct debit, payout and refund IDs from one settlement
     * ID, so each can be checked on its own with isTransactionProcessed.
     */
    private static UUID debitReference(UUID settlementId){ return EconomyService.stableReference("real-estate-debit",settlementId.toString()); } private static UUID payoutReference(UUID settlementId){ return EconomyService.stableReference("real-estate-payout",settlementId.toString()); } private static UUID refundReference(UUID settlementId){ return EconomyService.stableReference("real-estate-refund",settlementId.toString()); }
    /**
     * Newest createdAt first, with ties broken by ascending listing ID so the order is stable.
     */
    private static List<RealEstateListing> sorted(Collection<RealEstateListing> listings){ return listings.stream().sorted(Comparator.comparingLong(RealEstateListing::createdAt).reversed().thenComparing(RealEstateListing::id)).toList(); }
    /**
     * The seller's player name is part of the searchable text, so searching by seller works.
     */
    private String searchable(RealEstateListing l){ return String.join(" ",l.listingName(),l.location(),l.description(),l.propertyName(),l.dimension(),PlayerNames.get(server,l.sellerId())).toLowerCase(Locale.ROOT); }
    /**
     * Each text field is prefixed with its length, so shifting characters between fields changes
     * the fingerprint: "2:ab1:c" for name "ab", location "c" versus "1:a2:bc" for "a", "bc".
     */
    private static String fingerprint(UUID seller,String property,String name,String location,String description,long price){ return seller+"|"+field(property)+field(name)+field(location)+field(description)+price; } private static String field(String value){ return value.length()+":"+value; }
    /**
     * A null value becomes empty and input is stripped before checks. A required empty value, a
     * value over max, or any ISO control character is rejected rather than cleaned.
     */
    private static String text(String value,String label,int max,boolean required){ value=value==null?"":value.strip(); if(required&&value.isEmpty()) throw new IllegalArgumentException(label+" cannot be empty."); if(value.length()>max) throw new IllegalArgumentException(label+" is too long (maximum "+max+" characters)."); if(value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException(label+" contains unsupported control characters."); return value; }
    /**
     * Unlike text(), this never throws: control characters become spaces, an empty result gets a
     * default reason, and the text is cut to REASON_LIMIT.
     */
    private static String safeReason(String value){ String reason=value==null?"":value.chars().map(c->Character.isISOControl(c)?' ':c).collect(StringBuilder::new,StringBuilder::appendCodePoint,StringBuilder::append).toString().strip(); if(reason.isEmpty()) reason="Property ownership or validity changed."; return reason.length()<=RealEstateListing.REASON_LIMIT?reason:reason.substring(0,RealEstateListing.REASON_LIMIT); }
    /**
     * Settlement reasons are also capped at 256 characters.
     */
    private static String safeSettlementReason(String value){ String reason=safeReason(value); return reason.length()<=256?reason:reason.substring(0,256); }
    /**
     * Every save writes all financial data through FinancialPersistence, not just the market
     * store.
     */
    private long now(){ long time=clock.getAsLong(); if(time<0L) throw new IllegalStateException("Invalid server time"); return time; } private void save(){ FinancialPersistence.save(server); } private void checkThread(){ if(!server.isSameThread()) throw new IllegalStateException("Real-estate market accessed off server thread"); }
}
