/*
 * Builds styled chat components for the economy's messages. A parser turns section-sign formatting
 * codes into styled text pieces, and item and check labels are assembled with explicit colors and
 * italics switched off. Payday lines are colored by their prefix, and estate and rent messages are
 * wrapped in a fixed legacy-coded banner.
 */
package de.norvovex.kuronomics.util;

import de.norvovex.kuronomics.economy.Money;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public final class ModText {
    private ModText() {
    }

    /**
     * Splits the text at each recognized section-sign code, appending the plain text before it
     * with the style in force and then updating the style; an unknown code, or a section sign in
     * last position, stays in the text as is.
     */
    public static MutableComponent legacy(String text) {
        MutableComponent result = Component.empty();
        Style style = Style.EMPTY;
        int plainStart = 0;
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != '§') {
                continue;
            }
            ChatFormatting formatting = ChatFormatting.getByCode(text.charAt(i + 1));
            if (formatting == null) {
                continue;
            }
            if (i > plainStart) {
                result.append(Component.literal(text.substring(plainStart, i)).setStyle(style));
            }
            // A color code starts from an empty style, dropping earlier bold or italic, while
            // other codes stack; for §e§lESTATE the result is one piece, ESTATE, in yellow bold.
            style = formatting == ChatFormatting.RESET ? Style.EMPTY
                    : (formatting.isColor() ? Style.EMPTY : style).applyFormat(formatting);
            // Skips the code character so the next plain text begins after it.
            i++;
            plainStart = i + 1;
        }
        if (plainStart < text.length()) {
            result.append(Component.literal(text.substring(plainStart)).setStyle(style));
        }
        return result;
    }

    public static MutableComponent priceName(ItemStack stack, long cents) {
        return priceLabel(stack.getItem().getName(stack), cents);
    }

    public static MutableComponent priceLabel(Component baseName, long cents) {
        // Every part sets italic false explicitly, and copying leaves the caller's base name
        // component unchanged.
        return baseName.copy().withStyle(style -> style.withItalic(false))
                .append(Component.literal(" | ")
                        .withStyle(style -> style.withColor(ChatFormatting.GRAY).withItalic(false)))
                .append(Component.literal(Money.formatPrice(cents))
                        .withStyle(style -> style.withColor(ChatFormatting.GREEN).withItalic(false)));
    }

    public static MutableComponent checkName(long cents) {
        return checkName("Check", cents);
    }

    public static MutableComponent checkName(String label, long cents) {
        String amount = Money.format(cents);
        // The first character of the formatted amount is dropped and replaced by a separately
        // styled bold aqua dollar sign, with the rest shown in bold yellow.
        return Component.literal(label + " (").withStyle(style -> style.withItalic(false))
                .append(Component.literal("$").withStyle(style -> style.withBold(true)
                        .withColor(ChatFormatting.AQUA).withItalic(false)))
                .append(Component.literal(amount.substring(1))
                        .withStyle(style -> style.withBold(true).withColor(ChatFormatting.YELLOW)
                                .withItalic(false)))
                .append(Component.literal(")").withStyle(style -> style.withItalic(false)));
    }

    public static MutableComponent paydayLine(String line) {
        // Checks run in order, so a line starting with + is green even if it also contains : $-;
        // for example, Rent: $-5 is red and ! Overdue is yellow.
        ChatFormatting color = line.startsWith("+") ? ChatFormatting.GREEN
                : line.startsWith("-") || line.contains(": $-") ? ChatFormatting.RED
                : line.startsWith("! ") || line.startsWith("Cancelled") || line.startsWith("Rent cancelled")
                ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
        return Component.literal(line).withStyle(color);
    }

    public static MutableComponent estate(String body) {
        // The body follows §7, so it is gray unless it carries its own codes.
        return legacy("§6◆ §e§lESTATE §6◆ §7" + body);
    }

    public static MutableComponent rent(String body) {
        return legacy("§6◆ §e§lRENT §6◆ §7" + body);
    }
}
