/*
 * Computes a tax in cents from a sorted list of non-overlapping brackets, each with its own
 * percentage. The constructor sorts and checks the brackets, and calculate finds the one bracket
 * holding the amount and applies that flat rate to the whole amount.
 */
package de.norvovex.kuronomics.economy.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;

public record TaxPolicy(boolean enabled, List<Bracket> brackets) {

    public record Bracket(long minimum, long maximum, BigDecimal percent) {

        public Bracket {
            if (minimum < 0
                    || (maximum != -1 && maximum < minimum)
                    || percent.signum() < 0
                    || percent.compareTo(BigDecimal.valueOf(100)) > 0) {
                throw new IllegalArgumentException("Invalid tax bracket");
            }
        }
    }

    public TaxPolicy {
        // Brackets are re-sorted by minimum, so callers may pass them in any order.
        brackets = brackets.stream()
                .sorted(Comparator.comparingLong(Bracket::minimum))
                .toList();
        // Each minimum must be above the previous maximum; an open-ended bracket (maximum -1)
        // counts as Long.MAX_VALUE, so any bracket after it fails and it must be the last. Gaps
        // between brackets are allowed.
        long previous = -1;
        for (Bracket bracket : brackets) {
            if (bracket.minimum() <= previous) {
                throw new IllegalArgumentException(
                        "Overlapping tax brackets");
            }
            previous = bracket.maximum() == -1
                    ? Long.MAX_VALUE : bracket.maximum();
        }
    }

    public long calculate(long taxableCents) {
        if (!enabled || taxableCents <= 0) {
            return 0;
        }
        // Cents are rounded half up to whole units before bracket lookup: 12350 cents is 123.50,
        // giving 124.
        long dollars = BigDecimal.valueOf(taxableCents, 2)
                .setScale(0, java.math.RoundingMode.HALF_UP)
                .longValueExact();
        for (Bracket bracket : brackets) {
            if (dollars >= bracket.minimum()
                    && (bracket.maximum() == -1
                    || dollars <= bracket.maximum())) {
                // The bracket rate is applied to the whole amount, cut down to whole units, then
                // turned back into cents: 124 at 10 percent is 12.4, then 12, then 1200.
                return BigDecimal.valueOf(dollars)
                        .multiply(bracket.percent())
                        .divide(BigDecimal.valueOf(100), 0,
                                java.math.RoundingMode.DOWN)
                        .movePointRight(2).longValueExact();
            }
        }
        // Amounts that fall in a gap or below the first bracket are untaxed.
        return 0;
    }
}
