/*
 * Unit checks of Money with no server: conversions from dollar text, display text and doubles to
 * cents, the three formatting styles, and percent arithmetic.
 */
package de.norvovex.kuronomics.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MoneyTest {
    @Test
    void parsesDollarsAndDisplayTextToCents() {
        // 1.005 dollars is 100.5 cents, and the half cent rounds up to 101.
        assertEquals(101, Money.parse("1.005"));
        // Display text uses a dot for thousands and a comma for decimals, so "$1.234,5" is 1234.50
        // dollars, or 123450 cents.
        assertEquals(123450, Money.parseDisplay("$1.234,5"));
        assertEquals(1250, Money.parseDisplay(" 12.50"));
        assertEquals(10, Money.legacy(0.1));
        assertThrows(IllegalArgumentException.class, () -> Money.legacy(Double.NaN));
    }

    @Test
    void formatsAmountsPricesAndDifferences() {
        // format drops zero cents ($15), formatPrice keeps them ($15,00).
        assertEquals("$15", Money.format(1500));
        assertEquals("$1.234,56", Money.format(123456));
        assertEquals("$15,00", Money.formatPrice(1500));
        // 1000 minus 850 is 150 cents, shown signed with two decimals.
        assertEquals("+$1,50", Money.difference(1000, 850));
        // A difference leaves the shared formatter with two decimals; the next amount must not keep them.
        assertEquals("$7", Money.format(700));
    }

    @Test
    void percentRoundsHalfAwayAndRejectsNegativeRates() {
        // 1.5% of 250 cents is 3.75, which rounds half away from zero to 4.
        assertEquals(4, Money.percent(250, new BigDecimal("1.5")));
        assertThrows(IllegalArgumentException.class, () -> Money.percent(100, new BigDecimal("-1")));
        assertThrows(IllegalArgumentException.class, () -> Money.positive(0));
    }
}
