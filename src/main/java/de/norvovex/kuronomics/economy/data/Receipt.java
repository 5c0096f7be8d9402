/*
 * Records a credit to a player with its description, amount and taxability, checked on
 * construction in one of two shapes. An ordinary receipt has gross and net equal to the amount and
 * zero tax. A marketplace receipt carries a tax breakdown in which tax plus net equals gross and
 * the amount equals net. groupedDescription folds individual shop-sale descriptions into one
 * shared label.
 */
package de.norvovex.kuronomics.economy.data;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;

import java.util.UUID;

public record Receipt(UUID recipient, String description, long amount, boolean taxable, MarketplaceTaxService.SourceType sourceType, long grossAmount, long marketplaceTax, long netAmount) {

    public Receipt {
        if (recipient == null || description == null || description.isBlank()) throw new IllegalArgumentException("Invalid receipt");
        if (sourceType == null) {
            Money.positive(amount);
            // Ordinary receipts pass the amount through Money.positive and must mirror it exactly,
            // e.g. amount 500 requires gross 500, tax 0 and net 500.
            if (grossAmount != amount || marketplaceTax != 0 || netAmount != amount) throw new IllegalArgumentException("Invalid ordinary receipt metadata");
        } else if (amount < 0 || grossAmount <= 0 || marketplaceTax < 0 || netAmount < 0 || amount != netAmount || Math.addExact(marketplaceTax, netAmount) != grossAmount) {
            // Marketplace metadata passes only with non-negative tax and net, positive gross and
            // amount equal to net, e.g. gross 1000, tax 50, net 950; addExact throws instead of
            // wrapping if tax plus net overflows.
            throw new IllegalArgumentException("Invalid marketplace receipt metadata");
        }
    }

    public Receipt(UUID recipient, String description, long amount, boolean taxable) {
        this(recipient, description, amount, taxable, null, amount, 0, amount);
    }

    public Receipt(UUID recipient, String description, long amount) { this(recipient, description, amount, true); }

    public static Receipt marketplace(UUID recipient, String description, boolean taxable, MarketplaceTaxService.Breakdown breakdown) {
        return new Receipt(recipient, description, breakdown.net(), taxable, breakdown.sourceType(), breakdown.gross(), breakdown.tax(), breakdown.net());
    }

    public boolean marketplace() { return sourceType != null; }

    public static final String SHOP_SALES = "Shop Sales";

    public static String groupedDescription(String description) {
        // Matching ignores case, so "SHOP SALE", "shop sales" and "Shop Sales" all collapse to the
        // shared label.
        if (description.equalsIgnoreCase("Shop Sale") || description.equalsIgnoreCase(SHOP_SALES)) return SHOP_SALES;
        String prefix = "Shop sale from ";
        if (description.regionMatches(true, 0, prefix, 0, prefix.length())) {
            String buyer = description.substring(prefix.length());
            // The buyer text must round-trip through UUID formatting, ignoring case, so
            // "1-2-3-4-5" parses but formats differently and is kept as written; unparseable text
            // is kept too.
            try { return UUID.fromString(buyer).toString().equalsIgnoreCase(buyer) ? SHOP_SALES : description; }
            catch (IllegalArgumentException ignored) { return description; }
        }
        return description;
    }
}
