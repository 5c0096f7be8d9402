/*
 * Company settings are read from TOML and checked in one place, the compact constructor, so every
 * instance that exists is valid. load finds economy_companies.toml in a directory, writes DEFAULTS
 * there if the file is absent, and then parses it. Any I/O, parse or validation failure comes back
 * as an IllegalStateException. parse can read one document, or a management text plus a separate
 * payday text. In the two-text form the company, debt and payday tables come from the first, and
 * tax, interest and fixed payments come from the second. incomeTax then uses either the tax
 * brackets or a flat percent.
 */
package de.norvovex.kuronomics.company;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.tax.TaxPolicy;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record CompanyConfig(long foundingCost, int confirmationSeconds,
                            LocalTime paydayTime, ZoneId zone,
                            BigDecimal incomeTaxPercent,
                            boolean interestEnabled, BigDecimal interestPercent,
                            long interestMinimum, long interestMaximum,
                            List<FixedPayment> fixedPayments,
                            long debtLimit, BigDecimal debtFeePercent,
                            BigDecimal ceoPenaltyPercent,
                            TaxPolicy taxBrackets) {
    /**
     * Holds the company, debt and payday tables. PAYDAY_DEFAULTS holds tax, interest and fixed
     * payments.
     */
    private static final String MANAGEMENT_DEFAULTS = """
            # Company-related configuration. Reload with /companyadmin reload.
            [company]
            foundingCost = 10000
            confirmationSeconds = 60

            [debt]
            maximum = 10000
            paydayFeePercent = 20
            ceoPenaltyPercent = 200

            [payday]
            time = "18:00"
            # LOCAL uses the operating-system timezone. Zone IDs work too.
            timezone = "LOCAL"

            """;
    public static final String PAYDAY_DEFAULTS = """
            # Same payday-related rules as personal paydays. If unsure how to use, take a look at them first in the wiki.
            [tax]
            incomePercent = 0
            useTaxBrackets = true
            [[tax.brackets]]
            min = 0
            max = 4999
            rate = 0
            [[tax.brackets]]
            min = 5000
            max = 10000
            rate = 10
            [[tax.brackets]]
            min = 10001
            max = -1
            rate = 20

            [interest]
            enabled = false
            percent = 2
            minimumBalance = 500
            maximumPayment = 1000

            [[fixedPayments]]
            name = "Commercial Bonus"
            amount = 200
            [[fixedPayments]]
            name = "Enterprise Fee"
            amount = -200
            """;
    /**
     * Joining both halves gives parse(text) one document in which every required table exists. The
     * newline keeps the last line of the first half apart from the next table header.
     */
    public static final String DEFAULTS = MANAGEMENT_DEFAULTS + "\n" + PAYDAY_DEFAULTS;
    /**
     * Fills in the same debt fallbacks parse uses when the debt table is absent: a limit of
     * 1,000,000, a 20 percent fee and a 200 percent penalty.
     */
    public CompanyConfig(long foundingCost, int confirmationSeconds,
                         LocalTime paydayTime, ZoneId zone,
                         BigDecimal incomeTaxPercent,
                         boolean interestEnabled, BigDecimal interestPercent,
                         long interestMinimum, long interestMaximum,
                         List<FixedPayment> fixedPayments) {
        this(foundingCost, confirmationSeconds, paydayTime, zone, incomeTaxPercent, interestEnabled, interestPercent, interestMinimum, interestMaximum, fixedPayments, 1_000_000, new BigDecimal("20"), new BigDecimal("200"));
    }
    /**
     * A disabled TaxPolicy with no brackets makes incomeTax fall back to incomeTaxPercent.
     */
    public CompanyConfig(long foundingCost, int confirmationSeconds,
                         LocalTime paydayTime, ZoneId zone,
                         BigDecimal incomeTaxPercent,
                         boolean interestEnabled, BigDecimal interestPercent,
                         long interestMinimum, long interestMaximum,
                         List<FixedPayment> fixedPayments, long debtLimit, BigDecimal debtFeePercent, BigDecimal ceoPenaltyPercent) {
        this(foundingCost, confirmationSeconds, paydayTime, zone, incomeTaxPercent, interestEnabled, interestPercent, interestMinimum, interestMaximum, fixedPayments, debtLimit, debtFeePercent, ceoPenaltyPercent, new TaxPolicy(false, List.of()));
    }
    public record FixedPayment(String name, long amount) {
    }
    /**
     * List.copyOf runs first and makes the stored list an unmodifiable copy; it throws
     * NullPointerException for a null list or null entries. The ranges enforced here are:
     * confirmation 5 to 600 seconds, debt fee 0 to 100 percent, CEO penalty 0 to 1000 percent, and
     * income tax and interest 0 to 100 percent. A null BigDecimal fails with NullPointerException
     * when signum is called on it.
     */
    public CompanyConfig {
        fixedPayments = List.copyOf(fixedPayments);
        Objects.requireNonNull(paydayTime);
        Objects.requireNonNull(zone);
        Objects.requireNonNull(taxBrackets);
        if (foundingCost < 0 || confirmationSeconds < 5 || confirmationSeconds > 600
                || interestMinimum < 0 || interestMaximum < 0)
            throw new IllegalArgumentException("Invalid Company configuration");
        if (debtLimit < 0 || debtFeePercent.signum() < 0
                || debtFeePercent.compareTo(new BigDecimal("100")) > 0 || ceoPenaltyPercent.signum() < 0
                || ceoPenaltyPercent.compareTo(new BigDecimal("1000")) > 0)
            throw new IllegalArgumentException("Invalid company debt settings");
        for (BigDecimal value : List.of(incomeTaxPercent, interestPercent))
            if (value.signum() < 0 || value.compareTo(new BigDecimal("100")) > 0)
                throw new IllegalArgumentException("Company percentages must be between 0 and 100");
        Set<String> names = new HashSet<>();
        // A name must be non-blank and at most 80 characters, and names must be unique by exact
        // match, so "Bonus" and "bonus" may coexist. Long.MIN_VALUE is excluded because it is the
        // one long that cannot be negated.
        for (FixedPayment value : fixedPayments)
            if (value.name() == null || value.name().isBlank() || value.name().length() > 80
                    || value.amount() == Long.MIN_VALUE
                    || !names.add(value.name()))
                throw new IllegalArgumentException("Invalid Company fixed payment");
    }

    /**
     * With the defaults, useTaxBrackets is true, so the brackets decide the tax and incomePercent
     * 0 is ignored. When brackets are off, the flat incomeTaxPercent goes to Money.percent
     * instead.
     */
    public long incomeTax(long taxable) {
        return taxBrackets.enabled() ? taxBrackets.calculate(taxable) : Money.percent(taxable, incomeTaxPercent);
    }

    /**
     * Defaults go through the same parse and validation as a file on disk.
     */
    public static CompanyConfig defaults() {
        return parse(DEFAULTS);
    }

    public static CompanyConfig load() {
        return load(EconomyConfig.directory());
    }

    /**
     * CREATE_NEW fails if the file appears between the exists check and the write. That
     * IOException, like a bad value, becomes an IllegalStateException that keeps the original
     * cause.
     */
    public static CompanyConfig load(Path directory) {
        Path file = directory.resolve("economy_companies.toml");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(directory);
                Files.writeString(file, DEFAULTS, StandardOpenOption.CREATE_NEW);
            }
            return parse(Files.readString(file));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load " + file + "; previous configuration retained", exception);
        }
    }

    /**
     * Fails the same way whether the key is missing or holds a scalar instead of a table.
     */
    private static UnmodifiableConfig table(UnmodifiableConfig config, String key) {
        if (config.get(key) instanceof UnmodifiableConfig value) return value;
        throw new IllegalArgumentException("Missing Company config table: " + key);
    }

    /**
     * Only presence is checked here; callers convert the value through toString, so a TOML integer
     * and a quoted number both parse.
     */
    private static Object value(UnmodifiableConfig section, String key) {
        Object value = section.get(key);
        if (value == null) throw new IllegalArgumentException("Missing Company config value: " + key);
        return value;
    }

    private static long money(UnmodifiableConfig section, String key) {
        return Money.parse(value(section, key).toString());
    }

    public static CompanyConfig parse(String text) {
        return parse(text, null);
    }

    /**
     * The payday table is always read from the management root, even when paydaySettings is
     * supplied.
     */
    public static CompanyConfig parse(String management, String paydaySettings) {
        CommentedConfig root = new TomlParser().parse(new StringReader(management));
        UnmodifiableConfig company = table(root, "company");
        // The debt table may be omitted, but if the key is present it must be a table.
        if (root.get("debt") != null && !(root.get("debt") instanceof UnmodifiableConfig))
            throw new IllegalArgumentException("Invalid company debt settings");
        CommentedConfig paydayRoot = paydaySettings == null ? root
                : new TomlParser().parse(new StringReader(paydaySettings));
        UnmodifiableConfig payday = table(root, "payday");
        UnmodifiableConfig tax = table(paydayRoot, "tax");
        UnmodifiableConfig interest = table(paydayRoot, "interest");
        List<TaxPolicy.Bracket> brackets = new ArrayList<>();
        // Only a boolean true turns brackets on, and a missing key means off. A quoted "true" is
        // rejected on the next line instead of being read as off.
        boolean useBrackets = Boolean.TRUE.equals(tax.get("useTaxBrackets"));
        if (tax.get("useTaxBrackets") != null && !(tax.get("useTaxBrackets") instanceof Boolean))
            throw new IllegalArgumentException("Invalid Company tax switch");
        // Each bracket needs integer min and max and a numeric rate. Brackets are parsed and kept
        // even when useTaxBrackets is false. A missing brackets key is accepted only while
        // brackets are off; a brackets value that is not a list is always rejected.
        if (tax.get("brackets") instanceof List<?> raw)
            for (Object object : raw)
                if (object instanceof UnmodifiableConfig c)
                    brackets.add(new TaxPolicy.Bracket(Long.parseLong(value(c, "min").toString()), Long.parseLong(value(c, "max").toString()),
                            new BigDecimal(value(c, "rate").toString())));
                else throw new IllegalArgumentException("Invalid Company tax bracket");
        else if (useBrackets || tax.get("brackets") != null)
            throw new IllegalArgumentException("Missing Company tax brackets");
        // fixedPayments is optional; when it is absent the list stays empty. Duplicate and name
        // checks happen later, in the constructor.
        List<FixedPayment> fixed = new ArrayList<>();
        Object fixedRaw = paydayRoot.get("fixedPayments");
        if (fixedRaw != null) {
            if (!(fixedRaw instanceof List<?> fixedList))
                throw new IllegalArgumentException("Invalid Company fixedPayments");
            for (Object object : fixedList)
                if (object instanceof UnmodifiableConfig c)
                    fixed.add(new FixedPayment(value(c, "name").toString(), money(c, "amount")));
                else throw new IllegalArgumentException("Invalid Company fixed payment");
        }
        // enabled is required and must be a real boolean.
        Object interestEnabled = value(interest, "enabled");
        if (!(interestEnabled instanceof Boolean enabled))
            throw new IllegalArgumentException("Invalid Company interest enabled");
        // Only DateTimeException is rewrapped, covering a bad time such as "25:00" or an unknown
        // zone. Number format errors and constructor checks pass through unchanged. Each debt
        // field looks the table up again, and when it is absent the fallbacks 1,000,000, 20 and
        // 200 apply; these differ from the 10000 maximum written in DEFAULTS.
        try {
            return new CompanyConfig(money(company, "foundingCost"),
                    Integer.parseInt(value(company, "confirmationSeconds").toString()),
                    LocalTime.parse(value(payday, "time").toString()),
                    resolveZone(value(payday, "timezone").toString()),
                    new BigDecimal(value(tax, "incomePercent").toString()),
                    enabled,
                    new BigDecimal(value(interest, "percent").toString()),
                    money(interest, "minimumBalance"),
                    money(interest, "maximumPayment"),
                    fixed,
                    root.get("debt") instanceof UnmodifiableConfig debt ? money(debt, "maximum") : 1_000_000,
                    root.get("debt") instanceof UnmodifiableConfig debt ? new BigDecimal(value(debt, "paydayFeePercent").toString()) : new BigDecimal("20"),
                    root.get("debt") instanceof UnmodifiableConfig debt ? new BigDecimal(value(debt, "ceoPenaltyPercent").toString()) : new BigDecimal("200"),
                    new TaxPolicy(useBrackets, brackets));
        } catch (DateTimeException exception) {
            throw new IllegalArgumentException("Invalid Company PayDay time/timezone", exception);
        }
    }

    /**
     * "LOCAL" or "SYSTEM", in any case, selects the JVM default zone. Anything else goes to
     * ZoneId.of, so "Europe/Berlin" or "+02:00" work.
     */
    public static ZoneId resolveZone(String value) {
        return value.equalsIgnoreCase("LOCAL") || value.equalsIgnoreCase("SYSTEM") ? ZoneId.systemDefault() : ZoneId.of(value);
    }
}
