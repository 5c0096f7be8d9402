/*
 * Carries the full auction screen state from server to client: paging, status text, sell-form
 * settings, listed auctions, inbox claims and results, mailbox entries and the balance. Item
 * stacks are copied when stored and again on every accessor call, and lists are frozen with
 * List.copyOf, so neither side can change a stack or list held by a snapshot. The hand-written
 * write and read methods must walk the fields in the same order. writeView and readView are shared
 * with AuctionUpdate, so a single auction is encoded the same way in both packets.
 */
package de.norvovex.kuronomics.network;

import de.norvovex.kuronomics.mailbox.MailboxView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record AuctionSnapshot(int container, int tab, int page, int total, String status, ItemStack selected, int sellAssetType, String selectedPropertyName, int propertyCount, boolean propertyAvailable, long fee,
        int saleTaxBasisPoints, int minCycles, int maxCycles, int cycleMinutes, List<AuctionView> auctions, int inboxSection, List<ClaimView> claims, List<ResultView> results,
        List<MailboxView> mailbox, long balance) implements CustomPacketPayload {

    /**
     * List.copyOf throws on a null list or null element, and copy throws on a null selected stack,
     * so callers must pass ItemStack.EMPTY and empty lists instead of null.
     */
    public AuctionSnapshot { selected = selected.copy(); auctions = List.copyOf(auctions); claims = List.copyOf(claims); results = List.copyOf(results); mailbox = List.copyOf(mailbox); }
    /**
     * Leaves asset type, sale tax, property count and balance at 0 and the property name empty,
     * sets propertyAvailable to false, and uses inbox section 0 with no claims or results.
     */
    public AuctionSnapshot(int container,int tab,int page,int total,String status,ItemStack selected,long fee,int minCycles,int maxCycles,int cycleMinutes,List<AuctionView> auctions,List<MailboxView> mailbox){this(container,tab,page,total,status,selected,0,"",0,false,fee,0,minCycles,maxCycles,cycleMinutes,auctions,0,List.of(),List.of(),mailbox,0L);}
    /**
     * Same as the canonical constructor, but propertyAvailable is forced to true and both
     * saleTaxBasisPoints and balance are left at 0.
     */
    public AuctionSnapshot(int container,int tab,int page,int total,String status,ItemStack selected,int sellAssetType,String selectedPropertyName,int propertyCount,long fee,int minCycles,int maxCycles,int cycleMinutes,List<AuctionView> auctions,int inboxSection,List<ClaimView> claims,List<ResultView> results,List<MailboxView> mailbox){this(container,tab,page,total,status,selected,sellAssetType,selectedPropertyName,propertyCount,true,fee,0,minCycles,maxCycles,cycleMinutes,auctions,inboxSection,claims,results,mailbox,0L);}
    /**
     * Returns a fresh copy on each call, so changes to the returned stack never reach the
     * snapshot.
     */
    @Override public ItemStack selected(){return selected.copy();}
    /**
     * One listed auction; it is also the body of an AuctionUpdate.
     */
    public record AuctionView(UUID id, ItemStack item, String assetType, String assetName, String sellerName, String highestBidderName, long startingBid, long currentBid,
                              long minimumIncrease, long minimumNextBid, int saleTaxBasisPoints, long deadline, String state, String participation, long revision, boolean canBid, String bidBlockReason) {
        public AuctionView { item = item.copy(); }
        public AuctionView(UUID id, ItemStack item, String sellerName, String highestBidderName, long startingBid, long currentBid, long minimumIncrease, long minimumNextBid, long deadline,
                           String state, String participation, long revision, boolean canBid) {
            // Treats the auction as a plain item: asset type ITEM, asset name taken from the
            // stack's hover name, no sale tax, and a block reason of UNAVAILABLE when canBid is
            // false, otherwise empty.
            this(id, item, "ITEM", item.getHoverName().getString(), sellerName, highestBidderName, startingBid, currentBid, minimumIncrease, minimumNextBid, 0, deadline, state, participation,
                    revision, canBid, canBid ? "" : "UNAVAILABLE");
        }
        @Override public ItemStack item(){return item.copy();}
    }
    public record ClaimView(UUID id, ItemStack item, String assetType, String assetName, String reason, long readyAt) {
        public ClaimView { item = item.copy(); }
        @Override public ItemStack item(){return item.copy();}
    }
    /**
     * Holds a finished auction; as with the other views, the stack is copied both when stored and
     * when returned.
     */
    public record ResultView(UUID id, ItemStack item, String assetType, String assetName, String sellerName, String winnerName, long finalBid, String status, String paymentStatus, long endedAt) {
        public ResultView { item = item.copy(); }
        @Override public ItemStack item(){return item.copy();}
    }
    public static final Type<AuctionSnapshot> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("kuronomics","auction_snapshot"));
    /**
     * Delegates to write and read so the long field sequences can sit side by side and be checked
     * against each other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,AuctionSnapshot> CODEC=StreamCodec.of((b,s)->write(b,s),b->read(b));
    @Override public Type<AuctionSnapshot> type(){return TYPE;}

    private static void write(RegistryFriendlyByteBuf b,AuctionSnapshot s){
        // The string caps here must equal those in read, because readUtf rejects longer input.
        // read also throws when there are more than 8 auctions, claims or results, or when
        // inboxSection is outside 0 to 1. Senders must stay within those ranges, since write
        // itself does not check them.
        b.writeVarInt(s.container);b.writeVarInt(s.tab);b.writeVarInt(s.page);b.writeVarInt(s.total);b.writeUtf(s.status,512);ItemStack.OPTIONAL_STREAM_CODEC.encode(b,s.selected);b.writeVarInt(s.sellAssetType);b.writeUtf(s.selectedPropertyName,128);b.writeVarInt(s.propertyCount);b.writeBoolean(s.propertyAvailable);b.writeLong(s.fee);b.writeVarInt(s.saleTaxBasisPoints);b.writeVarInt(s.minCycles);b.writeVarInt(s.maxCycles);b.writeVarInt(s.cycleMinutes);b.writeVarInt(s.auctions.size());for(AuctionView a:s.auctions)writeView(b,a);b.writeVarInt(s.inboxSection);b.writeVarInt(s.claims.size());for(ClaimView claim:s.claims){b.writeUUID(claim.id);ItemStack.OPTIONAL_STREAM_CODEC.encode(b,claim.item);b.writeUtf(claim.assetType,16);b.writeUtf(claim.assetName,128);b.writeUtf(claim.reason,96);b.writeLong(claim.readyAt);}b.writeVarInt(s.results.size());for(ResultView result:s.results){b.writeUUID(result.id);ItemStack.OPTIONAL_STREAM_CODEC.encode(b,result.item);b.writeUtf(result.assetType,16);b.writeUtf(result.assetName,128);b.writeUtf(result.sellerName,64);b.writeUtf(result.winnerName,64);b.writeLong(result.finalBid);b.writeUtf(result.status,32);b.writeUtf(result.paymentStatus,32);b.writeLong(result.endedAt);}MailboxView.writeList(b,s.mailbox);b.writeLong(s.balance);
    }
    // List sizes are bounded to reject malformed or oversized packets.
    private static AuctionSnapshot read(RegistryFriendlyByteBuf b){int container=b.readVarInt();int tab=b.readVarInt();int page=b.readVarInt();int total=b.readVarInt();String status=b.readUtf(512);ItemStack selected=ItemStack.OPTIONAL_STREAM_CODEC.decode(b);int sellType=b.readVarInt();String propertyName=b.readUtf(128);int propertyCount=b.readVarInt();boolean propertyAvailable=b.readBoolean();long fee=b.readLong();int saleTax=b.readVarInt();int min=b.readVarInt();int max=b.readVarInt();int minutes=b.readVarInt();int count=b.readVarInt();if(count<0||count>8)throw new IllegalArgumentException("Invalid auction snapshot size");List<AuctionView> values=new ArrayList<>(count);for(int i=0;i<count;i++)values.add(readView(b));int section=b.readVarInt();int claimCount=b.readVarInt();if(section<0||section>1||claimCount<0||claimCount>8)throw new IllegalArgumentException("Invalid auction inbox snapshot");List<ClaimView> claims=new ArrayList<>(claimCount);for(int i=0;i<claimCount;i++)claims.add(new ClaimView(b.readUUID(),ItemStack.OPTIONAL_STREAM_CODEC.decode(b),b.readUtf(16),b.readUtf(128),b.readUtf(96),b.readLong()));int resultCount=b.readVarInt();if(resultCount<0||resultCount>8)throw new IllegalArgumentException("Invalid auction result snapshot");List<ResultView> results=new ArrayList<>(resultCount);for(int i=0;i<resultCount;i++)results.add(new ResultView(b.readUUID(),ItemStack.OPTIONAL_STREAM_CODEC.decode(b),b.readUtf(16),b.readUtf(128),b.readUtf(64),b.readUtf(64),b.readLong(),b.readUtf(32),b.readUtf(32),b.readLong()));List<MailboxView> mailbox=MailboxView.readList(b);return new AuctionSnapshot(container,tab,page,total,status,selected,sellType,propertyName,propertyCount,propertyAvailable,fee,saleTax,min,max,minutes,values,section,claims,results,mailbox,b.readLong());}
    /**
     * Package-private so AuctionUpdate can reuse it; participation is capped at 16 characters, and
     * state and bidBlockReason at 32.
     */
    static void writeView(RegistryFriendlyByteBuf b,AuctionView a){b.writeUUID(a.id);ItemStack.OPTIONAL_STREAM_CODEC.encode(b,a.item);b.writeUtf(a.assetType,16);b.writeUtf(a.assetName,128);b.writeUtf(a.sellerName,64);b.writeUtf(a.highestBidderName,64);b.writeLong(a.startingBid);b.writeLong(a.currentBid);b.writeLong(a.minimumIncrease);b.writeLong(a.minimumNextBid);b.writeVarInt(a.saleTaxBasisPoints);b.writeLong(a.deadline);b.writeUtf(a.state,32);b.writeUtf(a.participation,16);b.writeLong(a.revision);b.writeBoolean(a.canBid);b.writeUtf(a.bidBlockReason,32);}
    /**
     * Reads in exactly writeView's order, which works because Java evaluates constructor arguments
     * left to right, keeping each read matched to its field.
     */
    static AuctionView readView(RegistryFriendlyByteBuf b){return new AuctionView(b.readUUID(),ItemStack.OPTIONAL_STREAM_CODEC.decode(b),b.readUtf(16),b.readUtf(128),b.readUtf(64),b.readUtf(64),b.readLong(),b.readLong(),b.readLong(),b.readLong(),b.readVarInt(),b.readLong(),b.readUtf(32),b.readUtf(16),b.readLong(),b.readBoolean(),b.readUtf(32));}
}
