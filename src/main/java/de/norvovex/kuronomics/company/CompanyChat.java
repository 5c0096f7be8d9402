/*
 * Builds chat components for company messages. A card has a title and body, finish closes it with
 * a divider line, and confirm joins these with a clickable button that runs a command. It also
 * turns ranks and audit category codes into readable labels.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.util.ModText;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public final class CompanyChat {
    public static MutableComponent card(String title, String body) {
        return ModText.legacy("§8--- §6§l" + title + " §8---\n§r" + body);
    }
    public static MutableComponent finish(MutableComponent card) {
        return card.append(ModText.legacy("\n§8--------------------------------"));
    }
    /**
     * The seconds value is only shown in the text; nothing here makes the button expire.
     */
    public static Component confirm(String title, String warning, String label, String command, int seconds) {
        return finish(card(title, warning + "\n\n").append(button(label, command, ChatFormatting.GREEN))
                .append(ModText.legacy("\n§7Expires in " + seconds + " seconds.")));
    }
    public static MutableComponent button(String label, String command, ChatFormatting color) {
        return Component.literal("[" + label + "]").withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to " + label.toLowerCase(Locale.ROOT)))));
    }
    public static String rank(Company.Rank rank) {
        // Turns a rank name into title case, so MANAGER becomes "Manager", while CEO stays all
        // capitals.
        return rank == Company.Rank.CEO ? "CEO"
                : rank.name().substring(0, 1) + rank.name().substring(1).toLowerCase(Locale.ROOT);
    }
    public static String category(String value) {
        return switch (value) {
            case "COMPANY_PAYMENT" -> "Payment";
            case "COMPANY_CAPITAL" -> "Deposit";
            case "COMPANY_SALARY" -> "Salary";
            case "COMPANY_CONTRACT" -> "Contract";
            case "COMPANY_DEBT_FEE" -> "Debt fee";
            case "COMPANY_BANKRUPTCY_PENALTY" -> "Bankruptcy penalty";
            // Unknown codes lose every "COMPANY_" and turn underscores into spaces, then get a
            // capital first letter, so "COMPANY_LOAN_REPAY" becomes "Loan repay". A bare
            // "COMPANY_" ends up empty and yields "Update".
            default -> {
                String text = value.replace("COMPANY_", "").replace("_", " ").toLowerCase(Locale.ROOT);
                yield text.isEmpty() ? "Update" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
            }
        };
    }
    private CompanyChat() {
    }
}
