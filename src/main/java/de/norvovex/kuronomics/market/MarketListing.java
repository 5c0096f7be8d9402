/*
 * Immutable marketplace listing: one kind of item offered by a player or company seller at a
 * positive price, with stock, a revision and search text. The constructor normalizes the item to a
 * count of one and copies the optional encodedItem, and both accessors return copies, so callers
 * cannot alter the stored values. stock and price produce new listings with the revision raised by
 * one. save writes the NBT that load reads, writing the preserved encodedItem back in place of
 * re-encoding the ItemStack when one is present.
 */
package de.norvovex.kuronomics.market;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public record MarketListing(UUID id, EconomicOwner seller, ItemStack item, long price, long stock,
                            long revision, long createdAt, String searchText, CompoundTag encodedItem) {
    /// Constructor for callers that do not preserve the item encoding.
    public MarketListing(UUID id, EconomicOwner seller, ItemStack item, long price, long stock,
                         long revision, long createdAt, String searchText) {
        this(id, seller, item, price, stock, revision, createdAt, searchText, null);
    }

    public MarketListing {
        Objects.requireNonNull(id); Objects.requireNonNull(seller); Objects.requireNonNull(searchText);
        if ((!seller.isPlayer() && !seller.isCompany()) || item == null || item.isEmpty() || price <= 0 || stock < 0 || revision < 0 || createdAt < 0)
            throw new IllegalArgumentException("Invalid marketplace listing");
        // Quantity lives in stock, so the stored stack always has a count of one.
        item = item.copyWithCount(1);
        encodedItem = encodedItem == null ? null : encodedItem.copy();
    }

    public ItemStack item() { return item.copy(); }

    public CompoundTag encodedItem() { return encodedItem == null ? null : encodedItem.copy(); }

    /**
     * incrementExact throws at the maximum revision, and the constructor rejects a negative stock
     * value.
     */
    public MarketListing stock(long value) { return new MarketListing(id, seller, item, price, value, Math.incrementExact(revision), createdAt, searchText, encodedItem); }

    public MarketListing price(long value) { return new MarketListing(id, seller, item, value, stock, Math.incrementExact(revision), createdAt, searchText, encodedItem); }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id); tag.put("seller", seller.save());
        tag.put("item", encodedItem == null ? item.save(registries) : encodedItem.copy());
        tag.putLong("price", price); tag.putLong("stock", stock); tag.putLong("revision", revision); tag.putLong("createdAt", createdAt);
        tag.putString("search", searchText);
        return tag;
    }

    public static MarketListing load(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the four numeric fields are type-checked here; their ranges are checked by the
        // constructor.
        for (String key : List.of("price", "stock", "revision", "createdAt")) if (!tag.contains(key, Tag.TAG_LONG)) throw new IllegalStateException("Missing listing " + key);
        return new MarketListing(tag.getUUID("id"), EconomicOwner.load(tag.getCompound("seller")),
                ItemStack.parse(registries, tag.get("item")).orElseThrow(), tag.getLong("price"), tag.getLong("stock"), tag.getLong("revision"), tag.getLong("createdAt"), tag.getString("search"), tag.getCompound("item"));
    }
}
