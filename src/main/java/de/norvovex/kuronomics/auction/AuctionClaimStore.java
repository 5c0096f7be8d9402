/*
 * Keeps auction claims waiting to be collected, plus the ids of claims already collected, as saved
 * data in the overworld's storage. Callers get the store on the server thread through get, add
 * claims, then complete them. A completed id stays recorded, so the same claim can be neither
 * added nor collected again. save and load move both collections to and from NBT, and validate
 * parses the file on disk without touching the live store.
 */
package de.norvovex.kuronomics.auction;

import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class AuctionClaimStore extends FinancialSavedData {
    private static final String DATA_NAME = "kuronomics_auction_claims";

    /**
     * Insertion order means save writes claims, and claims(owner) lists them, in the order they
     * were added.
     */
    private final Map<UUID, AuctionClaim> claims = new LinkedHashMap<>();
    /**
     * Holds the ids moved here by complete. add refuses these ids, and load rejects any id that
     * also appears among the live claims.
     */
    private final Set<UUID> completed = new LinkedHashSet<>();

    public static AuctionClaimStore get(MinecraftServer server) {
        // The store holds plain collections with no locking, so it refuses access from any other
        // thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Auction claims accessed off server thread");
        }
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(
                        AuctionClaimStore::new,
                        AuctionClaimStore::load
                ), DATA_NAME);
    }

    public static void validate(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("data")
                .resolve(DATA_NAME + ".dat");
        if (!Files.exists(file)) {
            return;
        }
        try {
            // Reads with a 64 MiB accounting limit and runs the full load on the data compound.
            // The resulting store is discarded, so this call only checks the file.
            CompoundTag root = NbtIo.readCompressed(
                    file,
                    NbtAccounter.create(64L * 1024L * 1024L)
            );
            load(root.getCompound("data"), server.registryAccess());
        } catch (IOException | RuntimeException error) {
            // I/O failures and parse errors from load both become one IllegalStateException that
            // marks the data as unreadable.
            throw new IllegalStateException(
                    "Auction claim data is unreadable; restore a backup",
                    error
            );
        }
    }

    AuctionClaim claim(UUID id) {
        return claims.get(id);
    }

    boolean completed(UUID id) {
        return completed.contains(id);
    }

    public List<AuctionClaim> claims(UUID owner) {
        return claims.values().stream().filter(c -> c.ownerId().equals(owner)).toList();
    }

    boolean add(AuctionClaim claim) {
        // A claim that is already completed is a no-op: the call returns false and the claim is
        // not brought back.
        if (completed.contains(claim.id())) {
            return false;
        }
        AuctionClaim existing = claims.putIfAbsent(claim.id(), claim);
        // Re-adding an equal claim is accepted and changes nothing, while a different claim under
        // a used id throws. In both cases putIfAbsent has left the first claim in place.
        if (existing != null && !existing.equals(claim)) {
            throw new IllegalArgumentException("Auction claim ID was already used");
        }
        if (existing == null) {
            setDirty();
        }
        return existing == null;
    }

    boolean complete(UUID id, UUID owner) {
        AuctionClaim claim = claims.get(Objects.requireNonNull(id));
        if (claim == null) {
            // For an unknown id, the result is true if the id was already completed, so repeating
            // a completion succeeds. It is false if the id was never seen.
            return completed.contains(id);
        }
        // The owner is checked before anything is removed, so a wrong owner leaves the claim in
        // place.
        if (!claim.ownerId().equals(owner)) {
            throw new IllegalArgumentException("Auction claim belongs to another player");
        }
        // Moving the id from claims to completed together keeps the two collections disjoint.
        claims.remove(id);
        completed.add(id);
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Version 3 writes an explicit property id, and load also accepts versions 1 and 2.
        tag.putInt("version", 3);
        ListTag values = new ListTag();
        for (AuctionClaim claim : claims.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", claim.id());
            value.putUUID("auction", claim.auctionId());
            value.putUUID("owner", claim.ownerId());
            value.putString("reason", claim.reason().name());
            value.putLong("readyAt", claim.readyAt());
            value.putString("assetType", claim.asset().type().name());
            // assetType tells load which shape follows. Item claims store the serialized stack,
            // and property claims store the id, dimension and region.
            if (claim.asset() instanceof AuctionAsset.ItemAsset item) {
                value.put("item", item.stack().save(registries));
            } else if (claim.asset() instanceof AuctionAsset.PropertyAsset property) {
                value.putString("property", property.propertyId());
                value.putString("dimension", property.dimension());
                value.putString("region", property.regionKey());
            }
            values.add(value);
        }
        tag.put("claims", values);
        ListTag completedTags = new ListTag();
        completed.forEach(id -> completedTags.add(NbtUtils.createUUID(id)));
        tag.put("completed", completedTags);
        return tag;
    }

    public static AuctionClaimStore load(CompoundTag tag, HolderLookup.Provider registries) {
        int version = tag.getInt("version");
        // Loading fails for a version outside 1 to 3 or a missing claims list, and from version 2
        // onward also for a missing completed list.
        if (version < 1 || version > 3 || !tag.contains("claims", Tag.TAG_LIST)
                || version >= 2 && !tag.contains("completed", Tag.TAG_LIST)) {
            throw new IllegalStateException("Unsupported auction claim data");
        }
        AuctionClaimStore store = new AuctionClaimStore();
        for (Tag raw : tag.getList("claims", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            try {
                // valueOf throws on an unknown name, and orElseThrow throws on a stack that cannot
                // be parsed. The catch below reports either one as an invalid claim.
                AuctionAsset asset = switch (AuctionAsset.Type.valueOf(value.getString("assetType"))) {
                    case ITEM -> new AuctionAsset.ItemAsset(ItemStack.parse(registries, value.get("item")).orElseThrow());
                    case PROPERTY -> new AuctionAsset.PropertyAsset(
                            version >= 3 ? value.getString("property")
                                    : value.getString("dimension") + "|" + value.getString("region"),
                            value.getString("dimension"),
                            value.getString("region")
                    );
                };
                AuctionClaim claim = new AuctionClaim(
                        value.getUUID("id"),
                        value.getUUID("auction"),
                        value.getUUID("owner"),
                        asset,
                        AuctionClaim.Reason.valueOf(value.getString("reason")),
                        value.getLong("readyAt")
                );
                // Two entries with one id reject the whole file rather than keeping one of them.
                if (store.claims.putIfAbsent(claim.id(), claim) != null) {
                    throw new IllegalStateException("Duplicate auction claim");
                }
            } catch (RuntimeException error) {
                throw new IllegalStateException("Invalid auction claim", error);
            }
        }
        if (version >= 2) {
            for (Tag raw : tag.getList("completed", Tag.TAG_INT_ARRAY)) {
                UUID id = NbtUtils.loadUUID(raw);
                // A repeated completed id, or one that is still a live claim, would break the
                // disjoint rule, so the load fails.
                if (!store.completed.add(id) || store.claims.containsKey(id)) {
                    throw new IllegalStateException("Duplicate completed auction claim");
                }
            }
        }
        // Clears the dirty flag so a freshly loaded store is written back only after a change
        // calls setDirty.
        store.setDirty(false);
        return store;
    }
}
