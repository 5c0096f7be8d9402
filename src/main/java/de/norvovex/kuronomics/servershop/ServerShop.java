/*
 * Holds an immutable server shop definition: a name, a trading mode, its offers, rotation settings
 * and a revision counter. Every record checks its fields at construction and throws
 * IllegalArgumentException or NullPointerException on bad input. The shop constructor normalizes
 * the name through validateName, bounds the offer count, rejects repeated offer IDs and requires
 * positive prices only for the directions the mode allows. Offer, Stock and Rotation each enforce
 * their own ranges.
 */
package de.norvovex.kuronomics.servershop;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record ServerShop(
        UUID id,
        String name,
        Mode mode,
        List<Offer> offers,
        Rotation rotation,
        long revision
) {

    public static final int MAX_OFFERS = 10_000;

    public ServerShop {
        id = Objects.requireNonNull(id, "id");
        name = validateName(name);
        mode = Objects.requireNonNull(mode, "mode");
        rotation = Objects.requireNonNull(rotation, "rotation");
        if (revision < 0) throw new IllegalArgumentException("Server shop revision cannot be negative");
        // A null list is reported as IllegalArgumentException rather than NullPointerException,
        // and exactly 10,000 offers is still accepted.
        if (offers == null || offers.size() > MAX_OFFERS) {
            throw new IllegalArgumentException("A server shop may contain at most %d offers".formatted(MAX_OFFERS));
        }
        Set<UUID> offerIds = new HashSet<>();
        for (Offer offer : offers) {
            offer = Objects.requireNonNull(offer, "offer");
            // HashSet.add returns false for an ID already seen, so a second offer with the same ID
            // fails.
            if (!offerIds.add(offer.id())) {
                throw new IllegalArgumentException("Duplicate server shop offer ID");
            }
            // Prices are needed only for the directions the mode allows. For example, a
            // PLAYER_SELLS shop accepts a zero buy price but needs a sell price above zero, and
            // BOTH needs both prices positive.
            if (mode != Mode.PLAYER_SELLS && offer.playerBuyPrice() <= 0) {
                throw new IllegalArgumentException("Player buy prices must be greater than zero");
            }
            if (mode != Mode.PLAYER_BUYS && offer.playerSellPrice() <= 0) {
                throw new IllegalArgumentException("Player sell prices must be greater than zero");
            }
        }
        // The copy is unmodifiable and is taken after validation.
        offers = List.copyOf(offers);
    }

    public static String validateName(String value) {
        // NFKC folds compatibility forms, and each run of whitespace becomes one space. For
        // example, "  Iron   Shop " becomes "Iron Shop".
        String name = Normalizer.normalize(Objects.requireNonNull(value, "name"), Normalizer.Form.NFKC)
                .strip()
                .replaceAll("\\s+", " ");
        // The length is measured in UTF-16 units after normalization, so a supplementary character
        // counts as two. Control code points and the section sign U+00A7 are rejected.
        if (name.isEmpty() || name.length() > 48 || name.codePoints()
                .anyMatch(codePoint -> Character.isISOControl(codePoint) || codePoint == 0x00A7)) {
            throw new IllegalArgumentException("Shop names must contain 1-48 printable characters.");
        }
        return name;
    }

    /**
     * Names that differ only in case or whitespace give the same key, because lowercasing uses
     * Locale.ROOT after the same normalization.
     */
    public static String nameKey(String value) {
        return validateName(value).toLowerCase(Locale.ROOT);
    }

    public enum Mode {
        PLAYER_BUYS,
        PLAYER_SELLS,
        BOTH
    }

    public enum StockMode {
        INFINITE,
        SHARED
    }

    /**
     * An INFINITE stock always stores 0, while a SHARED stock may hold any non-negative count,
     * including 0.
     */
    public record Stock(StockMode mode, long available) {
        public Stock {
            mode = Objects.requireNonNull(mode, "mode");
            if (available < 0) throw new IllegalArgumentException("Server shop stock cannot be negative");
            if (mode == StockMode.INFINITE && available != 0) {
                throw new IllegalArgumentException("Infinite stock must not store a quantity");
            }
        }

        public static Stock infinite() {
            return new Stock(StockMode.INFINITE, 0);
        }

        public static Stock shared(long available) {
            return new Stock(StockMode.SHARED, available);
        }
    }

    public record Offer(
            UUID id,
            ItemStack item,
            int quantity,
            long playerBuyPrice,
            long playerSellPrice,
            Stock stock,
            boolean rotationPool
    ) {

        public Offer(
                UUID id,
                ItemStack item,
                int quantity,
                long playerBuyPrice,
                long playerSellPrice,
                Stock stock
        ) {
            // Offers built through this constructor are never in the rotation pool.
            this(id, item, quantity, playerBuyPrice, playerSellPrice, stock, false);
        }

        public Offer {
            id = Objects.requireNonNull(id, "id");
            if (item == null || item.isEmpty()) throw new IllegalArgumentException("A server shop offer requires an item");
            // The quantity must be between 1 and 1,000,000, inclusive at both ends.
            if (quantity <= 0 || quantity > 1_000_000) {
                throw new IllegalArgumentException("Offer quantity must be between 1 and 1,000,000");
            }
            if (playerBuyPrice < 0 || playerSellPrice < 0) {
                throw new IllegalArgumentException("Server shop prices cannot be negative");
            }
            stock = Objects.requireNonNull(stock, "stock");
            // Only one unit of the item is stored, and quantity carries the amount. A stack of 64
            // is kept with count 1.
            item = item.copyWithCount(1);
        }

        @Override
        public ItemStack item() {
            // Callers get a copy, so changing the returned stack leaves the stored one untouched.
            return item.copy();
        }
    }

    public record Rotation(
            boolean enabled,
            long durationMillis,
            int visibleOffers,
            long nextRotationAt,
            long sequence
    ) {
        public Rotation(boolean enabled, long durationMillis, int visibleOffers, long nextRotationAt) {
            // The sequence starts at 0.
            this(enabled, durationMillis, visibleOffers, nextRotationAt, 0L);
        }

        public Rotation {
            if (durationMillis < 0 || visibleOffers < 0 || nextRotationAt < 0 || sequence < 0) {
                throw new IllegalArgumentException("Rotation settings cannot be negative");
            }
            if (visibleOffers > MAX_OFFERS) {
                throw new IllegalArgumentException("Rotation cannot expose more than %d offers".formatted(MAX_OFFERS));
            }
            // Enabled rotation needs at least 1,000 ms and one visible offer. A disabled rotation
            // may keep all zeros, as disabled() does.
            if (enabled && (durationMillis < 1_000 || visibleOffers == 0)) {
                throw new IllegalArgumentException("Enabled rotation requires an interval and visible offer count");
            }
        }

        public static Rotation disabled() {
            return new Rotation(false, 0, 0, 0, 0);
        }
    }
}
