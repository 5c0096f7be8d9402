/*
 * Holds money as long counts of cents. Parsing rounds to two decimals with HALF_UP and throws if
 * the value overflows a long. Display text uses German grouping after a "$" sign. Each thread has
 * its own Display, since NumberFormat is not thread-safe. Each cache keeps at most 256 strings and
 * evicts the oldest inserted one.
 */
package de.norvovex.kuronomics.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Shared exact-money parsing and formatting in cents. */
public final class Money {
    private static final class Display {
        final NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMANY);
        final Map<Long, String> amounts = cache();
        final Map<Long, String> prices = cache();

        /**
         * Insertion-ordered LinkedHashMap, so going over 256 entries evicts the entry cached
         * earliest, not the least recently used.
         */
        private static Map<Long, String> cache() {
            return new LinkedHashMap<>() {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, String> entry) {
                    return size() > 256;
                }
            };
        }

        String render(long cents, boolean price) {
            Map<Long, String> cache = price ? prices : amounts;
            String previous = cache.get(cents);
            if (previous != null) {
                return previous;
            }
            // Whole amounts drop their decimals but prices keep them: 12300 renders as "$123" and
            // as price "$123,00"; 150045 renders as "$1.500,45".
            format.setMinimumFractionDigits(!price && cents % 100 == 0 ? 0 : 2);
            format.setMaximumFractionDigits(2);
            String value = "$" + format.format(BigDecimal.valueOf(cents, 2));
            cache.put(cents, value);
            return value;
        }
    }

    private static final ThreadLocal<Display> DISPLAY = ThreadLocal.withInitial(Display::new);

    private Money() {
    }

    public static long parse(String dollars) {
        // "1.005" is scaled to 1.01 and becomes 101 cents; malformed text or a long overflow
        // throws.
        return new BigDecimal(dollars).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
    }

    /** Strips one optional leading currency symbol and normalizes comma-decimal grouping. */
    public static long parseDisplay(String text) {
        // "€ 1.234,5" loses its symbol, becomes "1234.5" because it contains a comma, and parses
        // to 123450; text that is blank after stripping yields 0.
        String value = text.trim().replaceFirst("^[$\u20ac]\\s*", "");
        if (value.isEmpty()) {
            return 0;
        }
        if (value.contains(",")) {
            value = value.replace(".", "").replace(',', '.');
        }
        return parse(value);
    }

    public static long legacy(double dollars) {
        if (!Double.isFinite(dollars)) {
            throw new IllegalArgumentException("Non-finite monetary value");
        }
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 becomes 10 cents
        // rather than an inexact binary expansion.
        return parse(BigDecimal.valueOf(dollars).toPlainString());
    }

    /** Applies a percentage rate to cents, rounding halves away from zero. */
    public static long percent(long cents, BigDecimal rate) {
        if (rate.signum() < 0) {
            throw new IllegalArgumentException("Negative percentage");
        }
        // For example, 1999 cents at rate 7.5 gives 14992.5 / 100 = 149.925, which rounds to 150
        // cents.
        return BigDecimal.valueOf(cents).multiply(rate)
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValueExact();
    }

    public static long positive(long cents) {
        // Zero is rejected as well as negatives.
        if (cents <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        return cents;
    }

    public static String format(long cents) {
        return DISPLAY.get().render(cents, false);
    }

    /** Formats the signed change between two amounts with two decimals. */
    public static String difference(long closing, long opening) {
        BigDecimal delta = BigDecimal.valueOf(closing, 2).subtract(BigDecimal.valueOf(opening, 2));
        NumberFormat formatter = DISPLAY.get().format;
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return (delta.signum() > 0 ? "+" : "") + "$" + formatter.format(delta);
    }

    /** Formats a price, always with two decimals. */
    public static String formatPrice(long cents) {
        return DISPLAY.get().render(cents, true);
    }
}
