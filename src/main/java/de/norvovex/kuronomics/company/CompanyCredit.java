/*
 * One positive credit to a company, grouped by source, category, association and tax flag. key
 * joins those four fields without the label, and add returns a new record with the summed amount.
 * Math.addExact throws ArithmeticException on overflow rather than wrapping.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;

public record CompanyCredit(EconomicOwner source, String category, String association,
                            String label, long amount, boolean taxable) {
    /**
     * Takes its label from CompanyChat.category(category).
     */
    public CompanyCredit(EconomicOwner source, String category, String association, long amount, boolean taxable) {
        this(source, category, association, CompanyChat.category(category), amount, taxable);
    }

    public CompanyCredit {
        Objects.requireNonNull(source);
        Objects.requireNonNull(category);
        Objects.requireNonNull(association);
        Objects.requireNonNull(label);
        if (amount <= 0) throw new IllegalArgumentException("Invalid Company credit");
    }

    public String key() {
        return source + "|" + category + "|" + association + "|" + taxable;
    }

    public CompanyCredit add(long value) {
        return new CompanyCredit(source, category, association, label, Math.addExact(amount, value), taxable);
    }
}
