/*
 * Loads economy settings from a TOML file in the economy config folder, writing a default file
 * first when none exists. load turns the TOML text into a JSON tree through readToml, and the
 * constructor range-checks each value into final fields. Marketplace and payday-report settings
 * are parsed by their own classes from the same text. On a first run formatToml renders DEFAULTS
 * plus the marketplace and payday-report blocks as TOML, and that text is fully parsed before it
 * is written, so a default that fails validation creates no file. Any read or parse failure
 * reaches the caller as an IllegalStateException.
 */
package de.norvovex.kuronomics.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.payday.PaydayReport;
import de.norvovex.kuronomics.economy.tax.TaxPolicy;
import de.norvovex.kuronomics.market.MarketConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/** Loads the economy_config.toml file. */
public final class EconomyConfig {

    private static final String FILE_NAME = "economy_config.toml";

    /**
     * Default values as JSON. They serve two uses: rendering a fresh file, and telling readToml
     * which keys each section must contain. A key added to a section here therefore becomes
     * required in existing files, unless it gets a fallback like jobRange. The generated file
     * describes a bracket max of -1 as having no upper limit.
     */
    private static final String DEFAULTS = """
            {
              "paydayTicks": 72000,
              "interest": {"enabled": true, "percent": 2.0, "minimumBalance": 500.0, "maximumPayment": 500000.0},
              "cities": {"blue": "Blue city", "purple": "Purple city", "red": "Red city", "green": "Green city"},
              "terminals": {"shopRange": 5, "auctionRange": 25, "realEstateRange": 5, "jobRange": 5},
              "auction": {
                "cycleMinutes": 60, "listingFee": 25.0, "saleTaxPercent": 5.0,
                "minDurationCycles": 1, "maxDurationCycles": 168, "paymentGraceCycles": 1, "maxActivePerPlayer": 10
              },
              "realEstate": {"saleTaxPercent": 5.0},
              "serverShop": {"dailySellLimit": 16000.0},
              "jobs": [],
              "taxes": {
                "fixed": [
                  {"name": "Health Insurance", "amount": -50},
                  {"name": "Universal Bonus", "amount": 100},
                  {"name": "Guild Tax", "amount": -30}
                ],
                "useTaxBrackets": true,
                "brackets": [
                  {"min": 0, "max": 4999, "rate": 0},
                  {"min": 5000, "max": 10000, "rate": 10},
                  {"min": 10001, "max": -1, "rate": 20}
                ]
              }
            }
            """;

    /** Path to the economy configuration directory. */
    public static Path directory() {
        // The economy subfolder of the loader's config directory; load creates it only when
        // writing a fresh file.
        return FMLPaths.CONFIGDIR.get().resolve("economy");
    }

    /** Path to the economy configuration file. */
    public static Path path() {
        return directory().resolve(FILE_NAME);
    }

    /**
     * Parsed by MarketConfig from the same TOML text as the rest, or from the embedded defaults in
     * the single-argument constructor.
     */
    private final MarketConfig marketplace;
    /**
     * Cloned when stored and again when returned, so no caller can change the array this instance
     * holds.
     */
    private final int[] paydayDetails;
    /** Payday interval in ticks. */
    private final int paydayTicks;
    /** Maximum shop range in blocks. */
    private final int shopRange;
    /** Maximum range for an auction terminal. */
    private final int auctionTerminalRange;
    /**
     * Both ranges are 1 to 64 blocks; jobRange falls back to 5 when the file lacks it.
     */
    private final int realEstateTerminalRange;
    private final int jobTerminalRange;
    /** Length of one auction cycle in minutes. */
    private final int auctionCycleMinutes;
    /** Min/max auction duration in cycles. */
    private final int auctionMinDurationCycles;
    /**
     * Checked in the constructor to be no smaller than auctionMinDurationCycles.
     */
    private final int auctionMaxDurationCycles;
    /** Grace period for auction payments, in cycles. */
    private final int auctionPaymentGraceCycles;
    /** Maximum active auctions per player. */
    private final int auctionMaxActivePerPlayer;
    private final boolean interestEnabled;
    /** Interest paid on payday. */
    private final double interestPercent;
    /**
     * Both bounds are 0 to 1,000,000,000,000 and are stored as doubles.
     */
    private final double interestMinimumBalance;
    private final double interestMaximumPayment;
    /** Auction listing fee and sale tax rates. */
    private final double auctionListingFee;
    /**
     * Percentages limited to 0 to 100.
     */
    private final double auctionSaleTaxPercent;
    private final double realEstateSaleTaxPercent;
    /** Daily sale limit for the Server Shop. */
    private final double serverShopDailySellLimit;
    /** Names of the four cities, in blue, purple, red, green order. */
    private final List<String> cities;
    /** Salaries by lower-case job name. */
    private final Map<String, Long> salaries;
    /** Fixed payday payments. */
    private final List<FixedPayment> fixedPayments;
    /**
     * Built from the brackets list and the useTaxBrackets flag in the taxes section.
     */
    private final TaxPolicy tax;
    /**
     * Range 32 to 1,000,000 records, default 10,000; days range 1 to 3650, default 30.
     */
    private final int historyMaximum;
    private final int historyDays;

    /** A fixed payday payment; the amount may be negative or positive. */
    public record FixedPayment(String name, long amount) {}

    /**
     * Builds a config from a JSON tree alone, with the marketplace settings from the embedded text
     * below and the payday details from PaydayReport's default config.
     */
    private EconomyConfig(JsonObject root) {
        this(root, MarketConfig.parse("""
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
                """), PaydayReport.parse(PaydayReport.defaultConfig()));
    }

    /**
     * Validates and stores every value. A missing key makes a Gson get return null, and the
     * following getAs call then throws, so missing or out-of-range values all abort construction.
     */
    private EconomyConfig(JsonObject root, MarketConfig marketplace, int[] paydayDetails) {
        this.marketplace = marketplace;
        this.paydayDetails = paydayDetails.clone();
        // readToml always supplies financialHistory; the fallback covers trees that lack it, such
        // as DEFAULTS.
        JsonObject history = root.has("financialHistory") ? object(root, "financialHistory") : historyDefaults();
        historyMaximum = integer(history, "maxCompletedRecords", 32, 1_000_000);
        historyDays = integer(history, "retentionDays", 1, 3650);
        // The lower bound of 20 ticks equals one second.
        paydayTicks = integer(root, "paydayTicks", 20, Integer.MAX_VALUE);
        JsonObject interest = object(root, "interest");
        interestEnabled = interest.get("enabled").getAsBoolean();
        interestPercent = decimal(interest, "percent", 0, 100);
        interestMinimumBalance = decimal(interest, "minimumBalance", 0, 1_000_000_000_000D);
        interestMaximumPayment = decimal(interest, "maximumPayment", 0, 1_000_000_000_000D);

        JsonObject cityNames = object(root, "cities");
        // Order fixes the index used by city(int): 0 blue, 1 purple, 2 red, 3 green. List.of
        // rejects nulls.
        cities = List.of(
                cityNames.get("blue").getAsString(),
                cityNames.get("purple").getAsString(),
                cityNames.get("red").getAsString(),
                cityNames.get("green").getAsString());
        JsonObject terminals = object(root, "terminals");
        shopRange = integer(terminals, "shopRange", 1, 8);
        auctionTerminalRange = integer(terminals, "auctionRange", 1, 64);
        realEstateTerminalRange = integer(terminals, "realEstateRange", 1, 64);
        // Older trees without jobRange get 5 instead of failing.
        jobTerminalRange = terminals.has("jobRange") ? integer(terminals, "jobRange", 1, 64) : 5;
        JsonObject auction = object(root, "auction");
        auctionCycleMinutes = integer(auction, "cycleMinutes", 1, 10_080);
        auctionListingFee = decimal(auction, "listingFee", 0, 1_000_000_000_000D);
        auctionSaleTaxPercent = decimal(auction, "saleTaxPercent", 0, 100);
        auctionMinDurationCycles = integer(auction, "minDurationCycles", 1, 10_000);
        auctionMaxDurationCycles = integer(auction, "maxDurationCycles", 1, 10_000);
        // With min 10 and max 5 construction fails; equal values are allowed.
        if (auctionMaxDurationCycles < auctionMinDurationCycles) {
            throw new IllegalArgumentException("auction.maxDurationCycles must be at least minDurationCycles");
        }
        auctionPaymentGraceCycles = integer(auction, "paymentGraceCycles", 1, 10_000);
        auctionMaxActivePerPlayer = integer(auction, "maxActivePerPlayer", 1, 10_000);
        realEstateSaleTaxPercent = decimal(object(root, "realEstate"), "saleTaxPercent", 0, 100);
        serverShopDailySellLimit = decimal(object(root, "serverShop"), "dailySellLimit", 0, 1_000_000_000_000D);

        Map<String, Long> parsedSalaries = new LinkedHashMap<>();
        // Names are lower-cased with Locale.ROOT, so "Miner" and "miner" count as duplicates and
        // salary lookups ignore case. putIfAbsent runs only after the blank and negative checks
        // pass.
        for (JsonElement raw : root.getAsJsonArray("jobs")) {
            JsonObject job = raw.getAsJsonObject();
            String name = job.get("name").getAsString().toLowerCase(Locale.ROOT);
            // Salaries reach Money.parse as text; a TOML integer 150 arrives here as "150".
            long salary = Money.parse(job.get("salary").getAsString());
            if (name.isBlank() || salary < 0 || parsedSalaries.putIfAbsent(name, salary) != null) {
                throw new IllegalArgumentException("Invalid or duplicate job: " + name);
            }
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the file's
        // job order is not kept in jobs().
        salaries = Map.copyOf(parsedSalaries);

        JsonObject taxes = object(root, "taxes");
        List<FixedPayment> parsedPayments = new ArrayList<>();
        // Fixed payments keep file order and may be negative; the defaults give -50, +100 and -30.
        for (JsonElement raw : taxes.getAsJsonArray("fixed")) {
            JsonObject payment = raw.getAsJsonObject();
            String name = payment.get("name").getAsString();
            if (name.isBlank()) {
                throw new IllegalArgumentException("Fixed payment name cannot be blank");
            }
            parsedPayments.add(new FixedPayment(name, Money.parse(payment.get("amount").getAsString())));
        }
        fixedPayments = List.copyOf(parsedPayments);
        // Brackets are passed on in file order with whole-number bounds and a BigDecimal rate; any
        // further checks are TaxPolicy's.
        List<TaxPolicy.Bracket> brackets = new ArrayList<>();
        for (JsonElement raw : taxes.getAsJsonArray("brackets")) {
            JsonObject bracket = raw.getAsJsonObject();
            brackets.add(new TaxPolicy.Bracket(bracket.get("min").getAsLong(), bracket.get("max").getAsLong(),
                    bracket.get("rate").getAsBigDecimal()));
        }
        tax = new TaxPolicy(taxes.get("useTaxBrackets").getAsBoolean(), brackets);
    }

    public int paydayTicks() { return paydayTicks; }
    public int shopRange() { return shopRange; }
    public int auctionTerminalRange() { return auctionTerminalRange; }
    public int realEstateTerminalRange() { return realEstateTerminalRange; }
    public int jobTerminalRange() { return jobTerminalRange; }
    public int auctionCycleMinutes() { return auctionCycleMinutes; }
    public int auctionMinDurationCycles() { return auctionMinDurationCycles; }
    public int auctionMaxDurationCycles() { return auctionMaxDurationCycles; }
    public int auctionPaymentGraceCycles() { return auctionPaymentGraceCycles; }
    public int auctionMaxActivePerPlayer() { return auctionMaxActivePerPlayer; }
    public boolean interestEnabled() { return interestEnabled; }
    public double interestPercent() { return interestPercent; }
    public double interestMinimumBalance() { return interestMinimumBalance; }
    public double interestMaximumPayment() { return interestMaximumPayment; }
    public double auctionListingFee() { return auctionListingFee; }
    public double auctionSaleTaxPercent() { return auctionSaleTaxPercent; }
    public double realEstateSaleTaxPercent() { return realEstateSaleTaxPercent; }
    public double serverShopDailySellLimit() { return serverShopDailySellLimit; }
    /**
     * Index 0 to 3 in blue, purple, red, green order; any other index throws
     * IndexOutOfBoundsException.
     */
    public String city(int color) { return cities.get(color); }
    /**
     * Unknown jobs yield 0 rather than an error.
     */
    public long salary(String job) { return salaries.getOrDefault(job.toLowerCase(Locale.ROOT), 0L); }
    /**
     * The returned key set is unmodifiable.
     */
    public Set<String> jobs() { return salaries.keySet(); }
    public List<FixedPayment> fixedPayments() { return fixedPayments; }
    public TaxPolicy tax() { return tax; }
    public MarketConfig marketplace() { return marketplace; }
    public int[] paydayDetails() { return paydayDetails.clone(); }
    public int historyMaximum() { return historyMaximum; }
    /**
     * Long arithmetic avoids int overflow: 30 days gives 2,592,000,000 ms, and 3650 days gives
     * 315,360,000,000.
     */
    public long historyAgeMillis() { return historyDays * 86_400_000L; }

    /**
     * The server argument is ignored; this delegates to load().
     */
    public static EconomyConfig load(MinecraftServer server) {
        return load();
    }

    /**
     * Parsing happens before any write, so a config that fails validation is never saved as the
     * default file.
     */
    public static EconomyConfig load() {
        Path file = path();
        try {
            boolean fresh = !Files.exists(file);
            // A fresh run renders DEFAULTS to TOML; otherwise the existing file's text is used as
            // is.
            String text = fresh ? formatToml(JsonParser.parseString(DEFAULTS).getAsJsonObject()) : Files.readString(file);
            EconomyConfig config = new EconomyConfig(readToml(text), MarketConfig.parse(text), PaydayReport.parse(text));
            if (fresh) {
                Files.createDirectories(directory());
                // CREATE_NEW throws if the file appeared since the exists check; that IOException
                // is wrapped like any other failure.
                Files.writeString(file, text, StandardOpenOption.CREATE_NEW);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            // IOException and all runtime failures, including validation and TOML syntax errors,
            // become one IllegalStateException naming the file.
            throw new IllegalStateException("Cannot load " + file + "; previous configuration retained on reload", e);
        }
    }

    /**
     * Path convenience overload that reads the whole file as a string.
     */
    private static JsonObject readToml(Path file) throws IOException {
        return readToml(Files.readString(file));
    }

    /**
     * Reshapes the TOML into the JSON layout the constructor expects. For example, [payday] ticks
     * becomes the top-level paydayTicks.
     */
    private static JsonObject readToml(String text) {
        CommentedConfig source = new TomlParser().parse(text);
        JsonObject root = new JsonObject();
        JsonObject payday = new JsonObject();
        copy(payday, table(source, "payday"), "ticks");
        root.add("paydayTicks", payday.get("ticks"));
        // Each listed section must exist as a table and contain every key DEFAULTS gives it. Extra
        // keys in the file are ignored.
        for (String section : List.of("interest", "cities", "terminals", "auction", "realEstate", "serverShop")) {
            JsonObject values = new JsonObject();
            JsonObject expected = JsonParser.parseString(DEFAULTS).getAsJsonObject().getAsJsonObject(section);
            UnmodifiableConfig old = table(source, section);
            for (String key : expected.keySet()) {
                // Older files may lack jobRange; fall back to the default.
                if (section.equals("terminals") && key.equals("jobRange") && old.get(key) == null) {
                    values.add(key, expected.get(key).deepCopy());
                } else {
                    copy(values, old, key);
                }
            }
            root.add(section, values);
        }
        // jobs is optional and written as [[jobs]] tables, each needing name and salary.
        root.add("jobs", source.get("jobs") == null
                ? new JsonArray()
                : readTables(source.get("jobs"), "jobs", List.of("name", "salary")));
        UnmodifiableConfig taxes = table(source, "taxes");
        JsonObject tax = new JsonObject();
        // The taxes table and its useTaxBrackets, fixed and brackets entries are all required.
        copy(tax, taxes, "useTaxBrackets");
        tax.add("fixed", readTables(taxes.get("fixed"), "taxes.fixed", List.of("name", "amount")));
        tax.add("brackets", readTables(taxes.get("brackets"), "taxes.brackets", List.of("min", "max", "rate")));
        root.add("taxes", tax);
        // financialHistory is optional, and so is each key in it; a missing key keeps its default,
        // for example retentionDays 30.
        JsonObject history = historyDefaults();
        if (source.get("financialHistory") != null) {
            UnmodifiableConfig section = table(source, "financialHistory");
            for (String key : history.keySet()) {
                if (section.get(key) != null) {
                    copy(history, section, key);
                }
            }
        }
        root.add("financialHistory", history);
        return root;
    }

    /**
     * Throws if the entry is absent or is a plain value rather than a table.
     */
    private static UnmodifiableConfig table(UnmodifiableConfig source, String name) {
        Object value = source.get(name);
        if (value instanceof UnmodifiableConfig table) return table;
        throw new IllegalArgumentException("Missing or invalid config section: " + name);
    }

    /**
     * Expects a list of tables, one per [[name]] block, each holding every listed key. A non-table
     * entry or a missing key fails with the list's name.
     */
    private static JsonArray readTables(Object value, String name, List<String> keys) {
        if (value instanceof List<?> tables) {
            JsonArray result = new JsonArray();
            for (Object entry : tables) {
                if (entry instanceof UnmodifiableConfig table) {
                    JsonObject object = new JsonObject();
                    for (String key : keys) copy(object, table, key);
                    result.add(object);
                } else {
                    throw new IllegalArgumentException("Invalid entry in " + name);
                }
            }
            return result;
        }
        throw new IllegalArgumentException("Missing or invalid config list: " + name);
    }

    /**
     * Unlike put alone, this rejects a missing key instead of silently skipping it.
     */
    private static void copy(JsonObject target, UnmodifiableConfig source, String key) {
        Object value = source.get(key);
        if (value == null) throw new IllegalArgumentException("Missing config value: " + key);
        put(target, key, value);
    }

    /**
     * Renders sections in a fixed order: history, payday, interest, cities, terminals, auction,
     * realEstate, serverShop, jobs, taxes, then the literal marketplace block and PaydayReport's
     * default text. readToml locates sections by name, so the order affects only how the file
     * reads.
     */
    private static String formatToml(JsonObject root) {
        StringBuilder out = new StringBuilder("# Economy configuration\n");
        out.append("# Money values are in dollars. Reload with /reloadec.\n\n");
        section(out, "financialHistory", "No touchie unless you know what you are doing.");
        fields(out, root.has("financialHistory") ? object(root, "financialHistory") : historyDefaults(),
                "maxCompletedRecords", "retentionDays");
        section(out, "payday", "Payday interval in ticks. 20 ticks = 1 second");
        value(out, "ticks", root.get("paydayTicks"));
        out.append('\n');
        section(out, "interest", "Interest received on payday.");
        fields(out, object(root, "interest"), "enabled", "percent", "minimumBalance", "maximumPayment");
        section(out, "cities", "City names on ID cards.");
        fields(out, object(root, "cities"), "blue", "purple", "red", "green");
        section(out, "terminals", "Maximum range in blocks for each shop/terminal.");
        fields(out, object(root, "terminals"), "shopRange", "auctionRange", "realEstateRange", "jobRange");
        section(out, "auction", "Auction related stuff.");
        fields(out, object(root, "auction"), "cycleMinutes", "listingFee", "saleTaxPercent", "minDurationCycles",
                "maxDurationCycles", "paymentGraceCycles", "maxActivePerPlayer");
        section(out, "realEstate", "Tax for real estate sales.");
        fields(out, object(root, "realEstate"), "saleTaxPercent");
        section(out, "serverShop", "Daily sale limit for the global Server Shop.");
        fields(out, object(root, "serverShop"), "dailySellLimit");
        tables(out, "jobs", root.getAsJsonArray("jobs"), "name", "salary");
        section(out, "taxes", "Whether tax brackets are used");
        value(out, "useTaxBrackets", object(root, "taxes").get("useTaxBrackets"));
        out.append("\n# Fixed payments for everyone at each payday. May be negative or positive.\n");
        tables(out, "taxes.fixed", object(root, "taxes").getAsJsonArray("fixed"), "name", "amount");
        out.append("# Tax brackets; whole dollar values; max/infinite = -1\n");
        tables(out, "taxes.brackets", object(root, "taxes").getAsJsonArray("brackets"), "min", "max", "rate");
        // This marketplace text matches the block embedded in the single-argument constructor.
        out.append("\n").append("""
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
                """);
        out.append("\n").append(PaydayReport.defaultConfig());
        return out.toString();
    }

    private static void section(StringBuilder out, String name, String comment) {
        // Writes a one-line comment followed by the [name] header.
        out.append("# ").append(comment).append("\n[").append(name).append("]\n");
    }

    private static void fields(StringBuilder out, JsonObject values, String... keys) {
        // A blank line follows each group so sections stay visually separated.
        for (String key : keys) value(out, key, values.get(key));
        out.append('\n');
    }

    /**
     * An empty array writes nothing. With the default empty jobs list, no [[jobs]] block appears,
     * and readToml later reads the absent key as an empty list.
     */
    private static void tables(StringBuilder out, String name, JsonArray entries, String... keys) {
        for (JsonElement entry : entries) {
            out.append("[[").append(name).append("]]\n");
            JsonObject values = entry.getAsJsonObject();
            for (String key : keys) value(out, key, values.get(key));
            out.append('\n');
        }
    }

    private static void value(StringBuilder out, String name, JsonElement value) {
        // Values use Gson's JSON text, so strings come out quoted and escaped and numbers appear
        // as JSON shows them, such as 2.0. This is valid TOML for these simple values.
        out.append(name).append(" = ").append(value).append('\n');
    }

    private static JsonObject object(JsonObject parent, String name) {
        // Returns null if the member is absent; callers then fail on first use.
        return parent.getAsJsonObject(name);
    }

    private static JsonObject historyDefaults() {
        JsonObject value = new JsonObject();
        value.addProperty("maxCompletedRecords", 10_000);
        value.addProperty("retentionDays", 30);
        return value;
    }

    /**
     * intValueExact rejects fractions and values beyond int, so 1.5 or 3000000000 throws
     * ArithmeticException, while 72000.0 is accepted as 72000.
     */
    private static int integer(JsonObject parent, String name, int minimum, int maximum) {
        int value = parent.get(name).getAsBigDecimal().intValueExact();
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    private static double decimal(JsonObject parent, String name, double minimum, double maximum) {
        double value = parent.get(name).getAsDouble();
        // NaN and infinities are rejected before the range check.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    /**
     * Only numbers, booleans and strings carry over; dates, arrays and nested tables are rejected,
     * and null is skipped.
     */
    private static void put(JsonObject target, String key, Object value) {
        if (value instanceof Number number) {
            target.addProperty(key, number);
        } else if (value instanceof Boolean bool) {
            target.addProperty(key, bool);
        } else if (value instanceof String string) {
            target.addProperty(key, string);
        } else if (value != null) {
            throw new IllegalArgumentException("Unsupported config value for " + key);
        }
    }
}
