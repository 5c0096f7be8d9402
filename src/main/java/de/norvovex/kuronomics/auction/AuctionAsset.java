/*
 * Defines the two kinds of thing an auction can sell, an item stack or a property region. They are
 * a sealed pair of records, so switches over type() or over the records stay exhaustive.
 */
package de.norvovex.kuronomics.auction;

import net.minecraft.world.item.ItemStack;

public sealed interface AuctionAsset permits AuctionAsset.ItemAsset, AuctionAsset.PropertyAsset {
    Type type();

    enum Type { ITEM, PROPERTY }

    record ItemAsset(ItemStack stack) implements AuctionAsset {
        public ItemAsset {
            if (stack == null || stack.isEmpty()) {
                throw new IllegalArgumentException("Auction item cannot be empty");
            }
            // The stack is copied here and again in the accessor, so neither the caller nor a
            // reader can change the stored stack.
            stack = stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }

        // Item stacks have no value equality, so assets with matching stacks (item, count and
        // components) are equal, as the claim and auction stores expect of a repeated record.
        @Override
        public boolean equals(Object other) {
            return other instanceof ItemAsset asset && ItemStack.matches(stack, asset.stack);
        }

        @Override
        public int hashCode() {
            // Hashes the item, components and count, the same parts ItemStack.matches compares, so
            // equal assets get equal hashes.
            return 31 * ItemStack.hashItemAndComponents(stack) + stack.getCount();
        }

        @Override
        public Type type() {
            return Type.ITEM;
        }
    }

    record PropertyAsset(String propertyId, String dimension, String regionKey) implements AuctionAsset {
        public PropertyAsset(String dimension, String regionKey) {
            // Builds the id from the dimension, a bar and the region key; for example, dimension a
            // and region b give a|b.
            this(dimension + "|" + regionKey, dimension, regionKey);
        }

        public PropertyAsset {
            // Each part must be non-blank. A blank dimension fails here even though the joined id,
            // such as |b, is not blank.
            if (propertyId == null || propertyId.isBlank()
                    || dimension == null || dimension.isBlank()
                    || regionKey == null || regionKey.isBlank()) {
                throw new IllegalArgumentException("Property auction identity cannot be blank");
            }
        }

        public String displayName() {
            return regionKey;
        }

        @Override
        public Type type() {
            return Type.PROPERTY;
        }
    }
}
