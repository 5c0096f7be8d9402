/*
 * Sorts bank history entries into display categories by matching keywords in the lowercased
 * transaction type, using the entry's direction to split tax income from tax refunds.
 */
package de.norvovex.kuronomics.economy.bank;

import java.util.Locale;

/**
 * Groups bank history entries by their transaction type.
 */
public enum BankCategory {
    TAXES("Tax income"),
    TAX_REFUNDS("Tax refunds"),
    LOANS("Loans"),
    INTEREST("Interest paid"),
    SALARIES("Job salaries"),
    TRANSFERS("Bank payments"),
    TRADE("Public trade"),
    OTHERS("Others");

    public final String label;

    BankCategory(String label) {
        this.label = label;
    }

    /**
     * Checks run in order and the first match wins, so a type containing both loan and tax is
     * LOANS; TAX_IN lowercases to tax_in and gives TAXES when incoming(), TAX_REFUNDS otherwise.
     */
    public static BankCategory classify(BankActivity.Entry entry) {
        var type = entry.type().toLowerCase(Locale.ROOT);
        if (type.contains("loan")) {
            return LOANS;
        }
        if (type.contains("tax")
                || type.equals("funded sale")
                || type.equals("push marketplace income")) {
            return entry.incoming() ? TAXES : TAX_REFUNDS;
        }
        if (type.contains("interest")) {
            return INTEREST;
        }
        if (type.contains("salary") || type.equals("job change")) {
            return SALARIES;
        }
        if (type.equals("pay") || type.equals("debit") || type.equals("invest")) {
            return TRANSFERS;
        }
        if (type.contains("server shop")
                || type.contains("estate purchase")
                || type.contains("estate sale")
                || type.contains("company asset")
                || type.contains("company_property")) {
            return TRADE;
        }
        return OTHERS;
    }
}
