/*
 * Collects payday lines into buckets keyed by group and item kind. Each bucket keeps individual
 * entries up to its group's limit and otherwise becomes one summary line with a count and total.
 * Limits come from a TOML paydayDisplay table read by parse and installed by configure or reload,
 * and each report keeps the limits current at its construction. entries lists buckets in
 * first-seen order, and companyLines converts them. category routes lines by label, and shopSales
 * merges shop-sale lines into one summary.
 */
package de.norvovex.kuronomics.economy.payday;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class PaydayReport {

    /**
     * Each group has a config key, a display label and a default detail limit; shop and
     * marketplace sales default to 0 and are always summarized.
     */
    public enum Group {
        SHOP_SALES("shopSales", "Shop Sales", 0),
        MARKET_SALES("marketSales", "Marketplace sales", 0),
        AUCTION_SALES("auctionSales", "Auction sales", 10), PROPERTY_SALES("propertySales", "Property sales", 10),
        SALES_TAX("salesTax", "Sales tax", 10), CONTRACTS("contracts", "Contracts", 10),
        BANK_CONTRACTS("bankContracts", "Bank contracts", 10), RENTS("rents", "Rent", 10),
        SALARIES("salaries", "Salaries", 10), FIXED("fixedPayments", "Fees and bonuses", 10),
        TAXES("taxes", "Taxes", 10), INTEREST("interest", "Interest", 10),
        PAYMENTS("payments", "Payments", 10), AUCTION_PAYMENTS("auctionPayments", "Auction payments", 10),
        OTHER("other", "Other", 10);

        public final String key, label;
        final int defaultLimit;

        Group(String key, String label, int limit) {
            this.key = key;
            this.label = label;
            this.defaultLimit = limit;
        }
    }

    /**
     * A null amount marks an entry that carries no money.
     */
    public record Entry(PaydayService.Item.Kind kind, String label, Long amount, EconomicOwner party) {}

    private static final int KINDS = PaydayService.Item.Kind.values().length;
    /**
     * Volatile so that an array installed by configure is seen by reports created on other
     * threads; the array is replaced as a whole, not changed in place.
     */
    private static volatile int[] settings = defaults();

    /**
     * Snapshot taken at construction, so a reload during a report leaves its limits unchanged.
     */
    private final int[] limits = settings;
    /**
     * One slot per group and kind pair, indexed by group ordinal times KINDS plus kind ordinal.
     */
    private final Bucket[] buckets = new Bucket[Group.values().length * KINDS];
    /**
     * Buckets in the order their first entry arrived, which fixes output order.
     */
    private final List<Bucket> ordered = new ArrayList<>();

    private static final class Bucket {
        final Group group;
        final PaydayService.Item.Kind kind;

        Bucket(Group group, PaydayService.Item.Kind kind) {
            this.group = group;
            this.kind = kind;
        }

        final List<Entry> details = new ArrayList<>();
        long count, total;
        /**
         * Stays null until the long total overflows; from then on the sum continues here and total
         * is left behind.
         */
        BigInteger wideTotal;
        boolean monetary;

        /**
         * When total is Long.MAX_VALUE minus 10 and 20 is added, addExact throws and wideTotal
         * becomes exactly MAX_VALUE plus 10.
         */
        void amount(long value) {
            monetary = true;
            if (wideTotal != null) wideTotal = wideTotal.add(BigInteger.valueOf(value));
            else try { total = Math.addExact(total, value); }
            catch (ArithmeticException overflow) { wideTotal = BigInteger.valueOf(total).add(BigInteger.valueOf(value)); }
        }
    }

    private static int[] defaults() { return Arrays.stream(Group.values()).mapToInt(g -> g.defaultLimit).toArray(); }
    /**
     * Lists every group except shop and marketplace sales, since parse forces those to 0 anyway.
     */
    public static String defaultConfig() {
        StringBuilder text = new StringBuilder(
                "# Display limits of payday categories.\n# Limits are for income, expenses, information..\n# 0 always summarizes\n[paydayDisplay]\n");
        for (Group g : Group.values())
            if (g != Group.SHOP_SALES && g != Group.MARKET_SALES) text.append(g.key).append(" = ").append(g.defaultLimit).append('\n');
        return text.toString();
    }

    /**
     * Missing keys keep their defaults, but a missing table throws. Values go through BigDecimal,
     * so 5 and 5.0 are accepted, while 5.5, non-numbers or values outside 0 to 50 throw.
     */
    public static int[] parse(String text) {
        UnmodifiableConfig root = new TomlParser().parse(text);
        Object raw = root.get("paydayDisplay");
        if (!(raw instanceof UnmodifiableConfig details)) throw new IllegalArgumentException("Missing payday display details");
        int[] result = defaults();
        for (Group g : Group.values()) if (details.contains(g.key)) {
            int value;
            try { value = new BigDecimal(details.get(g.key).toString()).intValueExact(); }
            catch (ArithmeticException | NumberFormatException e) { throw new IllegalArgumentException("Invalid payday detail limit: " + g.key, e); }
            if (value < 0 || value > 50) throw new IllegalArgumentException("Payday detail limits must be between 0 and 50: " + g.key);
            result[g.ordinal()] = value;
        }
        // Shop and marketplace sales are always summarized, whatever is configured.
        result[Group.SHOP_SALES.ordinal()] = 0;
        result[Group.MARKET_SALES.ordinal()] = 0;
        return result;
    }

    public static void reload() { configure(EconomyConfig.load().paydayDetails()); }
    /**
     * Copies the array so later changes by the caller do not reach the shared settings.
     */
    public static void configure(int[] limits) { settings = limits.clone(); }

    public void add(Group group, Entry entry) {
        add(group, entry.kind(), entry.label(), entry.amount(), entry.party());
    }

    public void add(Group group, PaydayService.Item.Kind kind, String label, Long amount, EconomicOwner party) {
        // Entries without an amount still count toward the limit but add no money.
        add(group, kind, label, amount == null ? 0L : amount, amount != null, party);
    }

    public void add(Group group, PaydayService.Item.Kind kind, String label, long amount, EconomicOwner party) {
        add(group, kind, label, amount, true, party);
    }

    private void add(Group group, PaydayService.Item.Kind kind, String label, long amount, boolean monetary, EconomicOwner party) {
        // The kind ordinal is always below KINDS, so different pairs never share a slot.
        int key = group.ordinal() * KINDS + kind.ordinal();
        Bucket bucket = buckets[key];
        if (bucket == null) {
            buckets[key] = bucket = new Bucket(group, kind);
            ordered.add(bucket);
        }
        int limit = limits[group.ordinal()];
        // Details are stored while the count is within the limit. At count limit plus one they are
        // cleared, since entries will summarize the bucket. With limit 10, the eleventh entry
        // clears the ten stored details.
        if (++bucket.count <= limit) bucket.details.add(new Entry(kind, label, monetary ? amount : null, party));
        else if (bucket.count == limit + 1L) bucket.details.clear();
        // Money is summed past the limit too, so the summary total covers every entry.
        if (monetary) bucket.amount(amount);
    }

    public void add(Group group, Company.Line line) {
        // Kind.valueOf throws if the line's kind text is not a kind name.
        add(group, PaydayService.Item.Kind.valueOf(line.kind()), line.label(), line.amount(), line.party());
    }

    // Groups the line by the category derived from its label.
    public void add(Company.Line line) {
        add(category(line.label()), line);
    }

    public List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        ordered.forEach(bucket -> {
            // A bucket within its limit shows its stored entries as they are.
            if (bucket.count <= limits[bucket.group.ordinal()]) { result.addAll(bucket.details); return; }
            // For example, 12 ordinary TAXES entries give "Taxes (12)". INFO adds " (gross)"
            // except for sales tax, WARNING adds " notices", and shop and marketplace sales omit
            // the count.
            String label = bucket.group.label
                    + (bucket.kind == PaydayService.Item.Kind.INFO && bucket.group != Group.SALES_TAX
                            ? " (gross)" : "")
                    + (bucket.kind == PaydayService.Item.Kind.WARNING ? " notices" : "")
                    + (bucket.group != Group.SHOP_SALES && bucket.group != Group.MARKET_SALES ? " (" + bucket.count + ")" : "");
            if (!bucket.monetary) result.add(new Entry(bucket.kind, label, null, null));
            else if (bucket.wideTotal == null) result.add(new Entry(bucket.kind, label, bucket.total, null));
            else {
                // An overflowed total is emitted in chunks of at most Long.MAX_VALUE: MAX_VALUE
                // plus 10 yields one line of MAX_VALUE and one of 10.
                BigInteger remaining = bucket.wideTotal; BigInteger maximum = BigInteger.valueOf(Long.MAX_VALUE); long part;
                while (remaining.signum() > 0) {
                    result.add(new Entry(bucket.kind, label, (part = remaining.min(maximum).longValueExact()), null));
                    remaining = remaining.subtract(BigInteger.valueOf(part));
                }
            }
        });
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    public List<Company.Line> companyLines() {
        // Entries without money become lines with amount 0.
        return entries().stream().map(e -> new Company.Line(e.kind().name(), e.label(),
                e.amount() == null ? 0L : e.amount(), e.party())).toList();
    }

    /**
     * Compares in lowercase with the root locale; "rent " needs the space, so a label like
     * "rental" falls through to the later checks.
     */
    public static Group category(String label) {
        String text = label.toLowerCase(Locale.ROOT);
        if (text.startsWith("shop sale")) return Group.SHOP_SALES;
        if (text.startsWith("marketplace sale")) return Group.MARKET_SALES;
        if (text.startsWith("bank loan") || text.startsWith("bank contract") || text.startsWith("state contract")) return Group.BANK_CONTRACTS;
        if (text.startsWith("contract") || text.startsWith("company contract") || text.startsWith("incoming contract")) return Group.CONTRACTS;
        if (text.startsWith("rent ") || text.equals("rent")) return Group.RENTS;
        if (text.startsWith("company salary") || text.startsWith("salary") || text.startsWith("salaries") || text.startsWith("unpaid salary")) return Group.SALARIES;
        if (text.equals("interest")) return Group.INTEREST;
        if (text.startsWith("income tax") || text.equals("tax") || text.equals("debt fee")) return Group.TAXES;
        int from = label.lastIndexOf(" from ");
        // 42 is the 6 characters of " from " plus a 36-character UUID, so labels ending in "from"
        // and a UUID count as contracts.
        if (from >= 0 && label.length() - from == 42) {
            try { UUID.fromString(label.substring(from + 6)); return Group.CONTRACTS; }
            catch (IllegalArgumentException ignored) {}
        }
        return Group.PAYMENTS;
    }

    /**
     * Non-shop lines keep their order, and shop-sale lines are replaced by the report's output
     * appended at the end, one "Shop Sales" total while the limit is 0; with no shop sales nothing
     * is appended.
     */
    public static List<Company.Line> shopSales(List<Company.Line> lines) {
        PaydayReport sales = new PaydayReport(); List<Company.Line> result = new ArrayList<>();
        for (Company.Line line : lines)
            if (category(line.label()) == Group.SHOP_SALES) sales.add(Group.SHOP_SALES, line); else result.add(line);
        result.addAll(sales.companyLines());
        return result;
    }
}
