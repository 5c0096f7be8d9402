/*
 * Splits a sale price from a player-to-player market into a tax share and a seller share, then
 * passes the result on for payout. configuredBasisPoints turns the percentage set for a source
 * type into whole basis points (0 to 10000), calculate turns a gross amount and those basis points
 * into a validated Breakdown, and queuePayout hands that Breakdown to
 * EconomyService.pushMarketplaceIncome. The usual order is configuredBasisPoints, then calculate,
 * then queuePayout.
 */
package de.norvovex.kuronomics.economy.tax;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.market.MarketService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.UUID;

/**
 * Shared settlement helpers for user-to-user marketplaces.
 */
public final class MarketplaceTaxService {

    /**
     * Identifies the marketplace a taxed sale comes from.
     */
    public enum SourceType {

        AUCTION_SALE(true),

        REAL_ESTATE_SALE(false),

        GLOBAL_MARKET_SALE(true);

        /**
         * Kept as a flag on each constant; nothing in this class reads it.
         */
        private final boolean generallyTaxable;

        SourceType(boolean generallyTaxable) {
            this.generallyTaxable = generallyTaxable;
        }

        public boolean generallyTaxable() {
            return generallyTaxable;
        }
    }

    public record Breakdown(SourceType sourceType, long gross,
                            int taxBasisPoints, long tax, long net) {

        /**
         * Holds the breakdown to tax + net == gross with both parts non-negative and basis points
         * within 0..10000; addExact throws ArithmeticException if the sum overflows rather than
         * letting a wrapped total pass the check.
         */
        public Breakdown {
            Objects.requireNonNull(sourceType);
            Money.positive(gross);
            if (taxBasisPoints < 0
                    || taxBasisPoints > 10000
                    || tax < 0
                    || net < 0
                    || Math.addExact(tax, net) != gross) {
                throw new IllegalArgumentException(
                        "Invalid marketplace tax breakdown");
            }
        }
    }

    private MarketplaceTaxService() {
    }

    public static int configuredBasisPoints(SourceType sourceType) {
        Objects.requireNonNull(sourceType);
        // Auction and real-estate rates come from the event config, while the global market rate
        // is read from MarketService at call time, so it can differ from one call to the next.
        double configured = switch (sourceType) {
            case AUCTION_SALE -> EconomyEvents.config().auctionSaleTaxPercent();
            case REAL_ESTATE_SALE -> EconomyEvents.config().realEstateSaleTaxPercent();
            case GLOBAL_MARKET_SALE -> MarketService.getCurrentTaxPercent();
        };
        // NaN, infinities and values outside 0..100 are rejected here, which keeps the converted
        // result within 0..10000 and so within int range for intValueExact.
        if (!Double.isFinite(configured)
                || configured < 0.0
                || configured > 100.0) {
            throw new IllegalStateException(
                    "Invalid " + sourceType.name().toLowerCase()
                            + " tax percentage");
        }
        // Percent to basis points, rounding half up: 2.5 becomes 250, and 12.345 becomes 1234.5,
        // then 1235.
        return BigDecimal.valueOf(configured)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .intValueExact();
    }

    /**
     * Splits a gross sale amount into tax and net using the given basis points.
     */
    public static Breakdown calculate(SourceType sourceType, long gross,
                                      int taxBasisPoints) {
        Money.positive(gross);
        if (taxBasisPoints < 0
                || taxBasisPoints > 10000) {
            throw new IllegalArgumentException(
                    "Marketplace sale tax must be between 0 and 100 percent");
        }
        // Basis points go back to a percentage with two decimals (250 becomes 2.50) before
        // Money.percent computes the tax share of gross.
        long tax = Money.percent(
                gross, BigDecimal.valueOf(taxBasisPoints, 2));
        // Net is whatever remains after tax, so the two always add back to gross, as the Breakdown
        // constructor requires.
        return new Breakdown(sourceType, gross, taxBasisPoints, tax,
                Math.subtractExact(gross, tax));
    }

    /**
     * Queues the seller payout for the given breakdown.
     */
    public static boolean queuePayout(EconomyService economy, UUID seller,
                                      UUID reference, Breakdown breakdown,
                                      String description) {
        Objects.requireNonNull(economy);
        Objects.requireNonNull(seller);
        Objects.requireNonNull(reference);
        // The returned flag is whatever pushMarketplaceIncome reports; this method adds only the
        // null checks on economy, seller and reference.
        return economy.pushMarketplaceIncome(
                seller,
                reference,
                description,
                breakdown);
    }
}
