/*
 * Marketplace settings: trading hours in a time zone, listing caps for private sellers and
 * companies, a sales tax percent and a per-item data size limit. parse reads them from the
 * [marketplace] table of TOML text shaped like DEFAULTS, and the compact constructor rejects
 * out-of-range values, so an instance can only hold checked settings. open decides whether trading
 * is allowed at a given instant.
 */
package de.norvovex.kuronomics.market;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import de.norvovex.kuronomics.company.CompanyConfig;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;

public record MarketConfig(boolean enabled, int openingHour, int closingHour, ZoneId zone,
        int maxPrivateListings, int companyBaseListings, int companyListingsPerEmployee,
        int maxCompanyListings, BigDecimal salesTaxPercent, int maxItemDataKiB) {
    public static final String DEFAULTS = """
            [marketplace]
            enabled = true
            openingHour = 12
            closingHour = 21
            # LOCAL follows system timezone.
            timeZone = "LOCAL"
            maxPrivateListings = 10
            companyBaseListings = 10
            companyListingsPerEmployee = 5
            maxCompanyListings = 50
            salesTaxPercent = 3.0
            # Maximum data per item, in KiB (1 KiB = 1024 bytes)
            # 0 disables the limit.
            maxItemDataKiB = 128
            """;
    /**
     * Hours must be 0 to 23, counts non-negative and tax between 0 and 100 inclusive;
     * maxItemDataKiB 0 is accepted and, per DEFAULTS, disables the limit.
     */
    public MarketConfig {
        if (openingHour < 0 || openingHour > 23 || closingHour < 0 || closingHour > 23 || zone == null ||
            maxPrivateListings < 0 || companyBaseListings < 0 || companyListingsPerEmployee < 0 || maxCompanyListings < 0 || maxItemDataKiB < 0 ||
            salesTaxPercent == null || salesTaxPercent.signum() < 0 || salesTaxPercent.compareTo(BigDecimal.valueOf(100)) > 0)
            throw new IllegalArgumentException("Invalid marketplace configuration");
    }

    /**
     * The hour is taken in the configured zone and closingHour is exclusive; equal hours mean open
     * all day, and opening later than closing wraps midnight, so 20 and 4 are open at 23:00 and
     * 03:00 but not at 04:00. Always false when disabled.
     */
    public boolean open(Instant instant) {
        int hour = instant.atZone(zone).getHour();
        return enabled && (openingHour == closingHour || (openingHour < closingHour
                ? hour >= openingHour && hour < closingHour : hour >= openingHour || hour < closingHour));
    }

    public String hours() { return String.format(Locale.ROOT, "%02d:00–%02d:00 %s", openingHour, closingHour, zone); }

    /**
     * enabled must be a real boolean; only maxItemDataKiB has a fallback (128), every other key is
     * read without a default.
     */
    public static MarketConfig parse(String text) {
        UnmodifiableConfig root = new TomlParser().parse(text);
        Object raw = root.get("marketplace");
        if (!(raw instanceof UnmodifiableConfig c)) throw new IllegalArgumentException("Missing marketplace settings");
        Object enabled = c.get("enabled");
        if (!(enabled instanceof Boolean on)) throw new IllegalArgumentException("enabled must be true or false");
        return new MarketConfig(on,
                integer(c, "openingHour"), integer(c, "closingHour"),
                CompanyConfig.resolveZone(c.get("timeZone").toString()),
                integer(c, "maxPrivateListings"), integer(c, "companyBaseListings"),
                integer(c, "companyListingsPerEmployee"), integer(c, "maxCompanyListings"),
                new BigDecimal(c.get("salesTaxPercent").toString()),
                c.contains("maxItemDataKiB") ? integer(c, "maxItemDataKiB") : 128);
    }

    private static int integer(UnmodifiableConfig c, String key) {
        try {
            // Going through BigDecimal accepts any numeric form the parser yields, so 12 and 12.0
            // both give 12, while intValueExact rejects 12.5 or values outside the int range.
            return new BigDecimal(c.get(key).toString()).intValueExact();
        } catch (ArithmeticException invalid) {
            throw new IllegalArgumentException(key + " must be a whole number within the integer range.", invalid);
        }
    }
}
