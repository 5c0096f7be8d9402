/*
 * Stores an item's sale price as whole cents in the "price" entry of its custom data, and reads
 * older double prices through Money.legacy. Names from the older format that end in " | $amount"
 * are recognised and reduced to their base name. Writing or clearing a price restores that base
 * name first. The kuronomicsPriceLabel flag decides whether a stack is treated as the new or the
 * legacy format.
 */
package de.norvovex.kuronomics.item;

import de.norvovex.kuronomics.economy.Money;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class Prices {
    private Prices() {}

    public static CompoundTag data(ItemStack stack) {
        // Returns a copy, so changes must go through CustomData.update to reach the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static long get(ItemStack stack) {
        CompoundTag t = data(stack);
        // NBT type 6 is double and 99 matches any numeric type. Doubles are tested first so they
        // go through Money.legacy rather than being truncated by getLong. -1 means unpriced.
        return t.contains("price", 6)
                ? Money.legacy(t.getDouble("price"))
                : t.contains("price", 99) ? t.getLong("price") : -1;
    }

    public static void set(ItemStack stack, long cents) {
        // Zero is a valid price; only negative amounts or an empty hand are rejected.
        if (stack.isEmpty() || cents < 0) throw new IllegalArgumentException("Hold an item and enter a non-negative price");
        CompoundTag old = data(stack);
        removeGeneratedName(stack, old);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
            t.putLong("price", cents);
            // Writing the flag, even as false, marks the stack as new-format, so legacyBase no
            // longer applies to it.
            t.putBoolean("kuronomicsPriceLabel", false);
        });
    }

    public static boolean hasGeneratedName(ItemStack stack) {
        CompoundTag tag = data(stack);
        // Parsed as (flag and ITEM_NAME present) or a legacy suffix found.
        return tag.getBoolean("kuronomicsPriceLabel") && stack.has(DataComponents.ITEM_NAME)
                || legacyBase(stack, tag) != null;
    }

    public static Component unpricedName(ItemStack stack) {
        CompoundTag tag = data(stack);
        Component legacy = legacyBase(stack, tag);
        if (legacy != null) return legacy;
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return tag.getBoolean("kuronomicsPriceLabel") ? stack.getItem().getName(stack) : stack.getHoverName();
    }

    private static Component legacyBase(ItemStack stack, CompoundTag tag) {
        // NBT type 1 is byte, the type booleans are stored as. Legacy parsing runs only when the
        // flag is absent and a numeric price exists.
        if (tag.contains("kuronomicsPriceLabel", 1) || !tag.contains("price", 99)) return null;
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom == null) return null;
        String label = custom.getString();
        // For example, "Iron Sword | $12.50" splits at the marker, "12.50" matches the pattern,
        // and "Iron Sword" is returned in the original style. A missing marker (-1) or an empty
        // base (0) is rejected.
        int suffix = label.lastIndexOf(" | $");
        if (suffix <= 0 || !label.substring(suffix + 4).matches("[0-9.,]+")) return null;
        return Component.literal(label.substring(0, suffix)).setStyle(custom.getStyle());
    }

    private static void removeGeneratedName(ItemStack stack, CompoundTag tag) {
        if (tag.getBoolean("kuronomicsPriceLabel")) stack.remove(DataComponents.ITEM_NAME);
        Component base = legacyBase(stack, tag);
        if (base != null) stack.set(DataComponents.CUSTOM_NAME, base);
    }

    public static ItemStack clear(ItemStack stack) {
        // Works on a copy, so the caller's stack keeps its price.
        ItemStack copy = stack.copy();
        CompoundTag old = data(copy);
        removeGeneratedName(copy, old);
        CustomData.update(DataComponents.CUSTOM_DATA, copy, t -> {
            t.remove("price");
            t.remove("kuronomicsPriceLabel");
        });
        return copy;
    }
}
