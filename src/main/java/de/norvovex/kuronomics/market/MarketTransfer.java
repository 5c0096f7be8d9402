/*
 * Holds the exact slot edits one marketplace operation makes to a player's main inventory, so the
 * market book can keep them and recover can verify the before stacks and apply the after stacks
 * later. Change and the record copy item stacks and tags when built and when read, so callers
 * cannot alter the stored state. freeze caches the NBT form in encoded, save returns that cached
 * form when present, and load keeps the loaded tag as encoded, so a stored transfer is written
 * back as the same tag.
 */
package de.norvovex.kuronomics.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Durable, exact-slot inventory intent for one marketplace operation. */
public record MarketTransfer(UUID id, UUID player, UUID listing, List<Change> changes,
                             CompoundTag encoded) {
    /**
     * Builds a transfer without a saved form; freeze adds one.
     */
    public MarketTransfer(UUID id, UUID player, UUID listing, List<Change> changes) { this(id, player, listing, changes, null); }

    public record Change(int slot, ItemStack before, ItemStack after) {
        /**
         * The slot must be in the main inventory, and a change whose before and after stacks match
         * is rejected as a no-op.
         */
        public Change { if (slot < 0 || slot >= Inventory.INVENTORY_SIZE || ItemStack.matches(before, after)) throw new IllegalArgumentException("Invalid inventory change"); before = before.copy(); after = after.copy(); }
        /**
         * Returns copies, so edits by a caller never reach the stored stacks.
         */
        public ItemStack before() { return before.copy(); }
        public ItemStack after() { return after.copy(); }
    }

    public MarketTransfer {
        // The change list is copied immutably; it must be non-empty and name each slot at most
        // once, which also bounds it by the inventory size.
        Objects.requireNonNull(id); Objects.requireNonNull(player); Objects.requireNonNull(listing); changes = List.copyOf(changes);
        if (changes.isEmpty() || changes.size() > Inventory.INVENTORY_SIZE
                || changes.stream().map(Change::slot).distinct().count() != changes.size()) throw new IllegalArgumentException("Invalid market inventory transfer");
        encoded = encoded == null ? null : encoded.copy();
    }

    public CompoundTag encoded() { return encoded == null ? null : encoded.copy(); }

    /** Returns a copy of this transfer that carries its saved form. */
    public MarketTransfer freeze(HolderLookup.Provider registries) { return new MarketTransfer(id, player, listing, changes, save(registries)); }

    /**
     * Empty stacks are written with saveOptional, which item reads back as ItemStack.EMPTY.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        if (encoded != null) return encoded();
        CompoundTag tag = new CompoundTag(); tag.putUUID("id", id); tag.putUUID("player", player); tag.putUUID("listing", listing);
        ListTag rows = new ListTag(); for (Change c : changes) { CompoundTag row = new CompoundTag(); row.putInt("slot", c.slot()); row.put("before", c.before().saveOptional(registries)); row.put("after", c.after().saveOptional(registries)); rows.add(row); }
        tag.put("changes", rows); return tag;
    }

    public static MarketTransfer load(CompoundTag tag, HolderLookup.Provider registries) {
        // Each row needs slot, before and after; a missing list or field throws rather than load a
        // partial transfer.
        if (!tag.contains("changes", Tag.TAG_LIST)) throw new IllegalStateException("Missing market inventory changes");
        List<Change> changes = new ArrayList<>();
        for (Tag raw : tag.getList("changes", Tag.TAG_COMPOUND)) { CompoundTag r = (CompoundTag) raw;
            if (!r.contains("slot", Tag.TAG_INT) || !r.contains("before", Tag.TAG_COMPOUND) || !r.contains("after", Tag.TAG_COMPOUND)) throw new IllegalStateException("Invalid market inventory change");
            changes.add(new Change(r.getInt("slot"), item(r.getCompound("before"), registries), item(r.getCompound("after"), registries)));
        }
        // Keeps the loaded tag as encoded, so a later save returns it unchanged.
        return new MarketTransfer(tag.getUUID("id"), tag.getUUID("player"), tag.getUUID("listing"), changes, tag);
    }

    /**
     * An empty compound stands for an empty slot; an item that cannot be parsed throws.
     */
    private static ItemStack item(CompoundTag tag, HolderLookup.Provider registries) { return tag.isEmpty() ? ItemStack.EMPTY : ItemStack.parse(registries, tag).orElseThrow(() -> new IllegalStateException("Unreadable market inventory item")); }
}
