/*
 * Holds one account's bank bookkeeping as an immutable value: per-actor pay and debit totals for a
 * single epoch day, a newest-first list of recent entries capped at 30, and a grouped BankHistory.
 * Callers get the day from today(), check limits with used, then replace the activity with the
 * copy that transferred returns. trim and retain shrink it and return the same instance when
 * nothing changes. save and load convert to and from NBT, and Encoder reuses its last tag while
 * the same instance is encoded again.
 */
package de.norvovex.kuronomics.economy.bank;

import de.norvovex.kuronomics.company.SnapshotMap;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record BankActivity(long day, Map<UUID, Long> spent, Map<UUID, Long> debited, List<Entry> recent, BankHistory history) {
    /**
     * Millisecond bounds [dayStart, dayEnd) of the cached local day; all three fields start at
     * zero, so the first today() call always recomputes.
     */
    private static long dayStart;

    private static long dayEnd;

    private static long currentDay;

    public static final BankActivity EMPTY = new BankActivity(-1, Map.of(), Map.of(), List.of(), BankHistory.EMPTY);

    /**
     * The same 30-entry ceiling is enforced by load and by BankConfig's historyLimit range.
     */
    public BankActivity {
        recent = List.copyOf(recent);
        if (recent.size() > 30) {
            throw new IllegalArgumentException("Bank history exceeds its limit.");
        }
    }

    public BankActivity(long day, Map<UUID, Long> spent, Map<UUID, Long> debited, List<Entry> recent) {
        this(day, spent, debited, recent, BankHistory.EMPTY);
    }

    public BankActivity(long day, Map<UUID, Long> spent, List<Entry> recent) {
        this(day, spent, Map.of(), recent);
    }

    /** Returns the current server-local epoch day, cached until the day ends. */
    public static long today() {
        long now = System.currentTimeMillis();
        // Recomputes only when the clock leaves the cached day, also when it moves back before
        // dayStart; bounds come from the starts of this and the next local date, so a 23- or
        // 25-hour daylight-saving day still ends correctly.
        if (now < dayStart || now >= dayEnd) {
            var zone = ZoneId.systemDefault();
            var date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
            currentDay = date.toEpochDay();
            dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli();
            dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        }
        return currentDay;
    }

    /**
     * Totals count only for the stored day, so if day is yesterday every actor reads 0 and limits
     * reset without rewriting the maps.
     */
    public long used(UUID actor, long today, boolean debit) {
        return day == today ? (debit ? debited : spent).getOrDefault(actor, 0L) : 0L;
    }

    public long used(UUID actor, long today) {
        return day == today ? spent.getOrDefault(actor, 0L) : 0L;
    }

    /** Returns a history copy including the newly appended entry. */
    public BankActivity transferred(Entry entry,
                                    long today,
                                    boolean limited,
                                    int maximum) {
        // Counters from another day are dropped, so the first transfer of a new day starts from
        // empty maps.
        var usage = day == today
                ? spent
                : Map.<UUID, Long>of();
        var deductions = day == today
                ? debited
                : Map.<UUID, Long>of();
        // Only limited transfers count: DEBIT goes to the debit counter, any other type to spent,
        // e.g. spent 300 plus a limited PAY of 200 stores 500. Math.addExact throws
        // ArithmeticException instead of wrapping on overflow.
        if (limited && entry.type().equals("DEBIT")) {
            var edit = new SnapshotMap<>(deductions);
            edit.put(entry.actor(), Math.addExact(
                    deductions.getOrDefault(entry.actor(), 0L), entry.amount()));
            deductions = edit.freeze();
        } else if (limited) {
            var edit = new SnapshotMap<>(usage);
            edit.put(entry.actor(), Math.addExact(
                    usage.getOrDefault(entry.actor(), 0L), entry.amount()));
            usage = edit.freeze();
        }

        // The new entry goes first; with maximum 25 and 25 stored entries, it is kept along with
        // the 24 newest older ones.
        var entries
                = new ArrayList<Entry>(maximum);
        entries.add(entry);
        entries.addAll(recent.subList(
                0, Math.min(recent.size(), maximum - 1)));
        return new BankActivity(
                today,
                usage,
                deductions,
                entries,
                history.add(entry, today));
    }

    /**
     * Returning this when nothing is cut keeps Encoder's identity cache valid; otherwise the first
     * maximum entries, the newest, are kept.
     */
    public BankActivity trim(int maximum) {
        return recent.size() <= maximum
                ? this
                : new BankActivity(day, spent, debited,
                        recent.subList(0, maximum), history);
    }

    /**
     * Keeps recent grouped history within the configured day and memory limits.
     */
    public BankActivity retain(long today,
                               int days,
                               int maximum) {
        // BankHistory.retained returns the same object when nothing is dropped, and this method
        // passes that on by returning this.
        var retained = history.retained(today, days, maximum);
        return retained == history
                ? this
                : new BankActivity(day, spent, debited,
                        recent, retained);
    }

    public CompoundTag save() {
        var tag = saveBase();
        tag.put("history", history.save());
        return tag;
    }

    /**
     * Writes everything except the grouped history, so save and Encoder can each add it their own
     * way; UUID keys become strings that load parses back.
     */
    private CompoundTag saveBase() {
        var tag = new CompoundTag();
        tag.putLong("day", day);
        var usage = new CompoundTag();
        spent.forEach((id, amount) -> usage.putLong(id.toString(), amount));
        tag.put("spent", usage);
        var debitUsage = new CompoundTag();
        debited.forEach((id, amount) -> debitUsage.putLong(
                id.toString(), amount));
        tag.put("debited", debitUsage);
        var entries = new ListTag();
        for (var e : recent) {
            var n = new CompoundTag();
            n.putString("type", e.type());
            n.putUUID("reference", e.reference());
            n.putLong("time", e.time());
            n.putUUID("actor", e.actor());
            n.put("payer", e.payer().save());
            n.put("recipient", e.recipient().save());
            n.putLong("amount", e.amount());
            entries.add(n);
        }
        tag.put("recent", entries);
        return tag;
    }

    public static BankActivity load(CompoundTag tag) {
        // day, spent and recent must exist with their expected tag types; debited and history may
        // be absent.
        if (!tag.contains("day", 4) || !tag.contains("spent", 10)
                || !tag.contains("recent", 9)) {
            throw new IllegalStateException("Invalid bank activity data.");
        }
        var spent = new SnapshotMap<UUID, Long>();
        var usage = tag.getCompound("spent");
        for (var id : usage.getAllKeys()) {
            // Totals must be positive because entries always carry a positive amount; a zero or
            // negative value, or a key that is not a UUID, fails the load.
            if (!usage.contains(id, 4) || usage.getLong(id) <= 0) {
                throw new IllegalStateException("Invalid daily bank usage.");
            }
            spent.put(UUID.fromString(id), usage.getLong(id));
        }
        // A missing debited tag reads as an empty compound, but one of another tag type is
        // rejected.
        if (tag.contains("debited") && !tag.contains("debited", 10)) {
            throw new IllegalStateException("Invalid daily debit usage data.");
        }
        var debited = new SnapshotMap<UUID, Long>();
        var deductions = tag.getCompound("debited");
        for (var id : deductions.getAllKeys()) {
            if (!deductions.contains(id, 4) || deductions.getLong(id) <= 0) {
                throw new IllegalStateException("Invalid daily debit usage.");
            }
            debited.put(UUID.fromString(id), deductions.getLong(id));
        }
        if (tag.getList("recent", 10).size() > 30) {
            throw new IllegalStateException("Bank history exceeds its limit.");
        }
        var recent = new ArrayList<Entry>();
        var references = new HashSet<UUID>();
        for (var raw : tag.getList("recent", 10)) {
            var n = (CompoundTag) raw;
            // Type must be non-blank and at most 128 characters; a stored TRANSFER is read as PAY.
            if (n.getString("type").isBlank() || n.getString("type").length() > 128) {
                throw new IllegalStateException("Invalid bank history transaction type.");
            }
            var type = n.getString("type").equals("TRANSFER") ? "PAY" : n.getString("type");
            // Without a payer tag, the constructor that derives payer and recipient from the type
            // is used.
            var entry = n.contains("payer", 10)
                    ? new Entry(n.getUUID("reference"), n.getLong("time"),
                            n.getUUID("actor"),
                            EconomicOwner.load(n.getCompound("payer")),
                            EconomicOwner.load(n.getCompound("recipient")),
                            n.getLong("amount"), type)
                    : new Entry(n.getUUID("reference"), n.getLong("time"),
                            n.getUUID("actor"),
                            EconomicOwner.load(n.getCompound("recipient")),
                            n.getLong("amount"), type);
            // A repeated reference fails the whole load.
            if (!references.add(entry.reference())) {
                throw new IllegalStateException("Duplicate bank history reference.");
            }
            recent.add(entry);
        }
        // Without a history tag the grouped history is rebuilt from the recent list.
        return new BankActivity(tag.getLong("day"), spent.freeze(),
                debited.freeze(), recent, tag.contains("history", 10)
                        ? BankHistory.load(tag.getCompound("history"))
                        : BankHistory.legacy(recent));
    }

    /**
     * One immutable bank transaction history entry.
     */
    public record Entry(UUID reference, long time, UUID actor,
                        EconomicOwner payer, EconomicOwner recipient,
                        long amount, String type) {
        /**
         * Derives payer and recipient from the type: debits flow to the state, everything else comes from it.
         */
        public Entry(UUID reference, long time, UUID actor,
                     EconomicOwner recipient, long amount,
                     String type) {
            // For a DEBIT of 100 against account A, payer becomes A and recipient STATE; for any
            // other type the state pays the recipient.
            this(reference, time, actor,
                    type.equals("DEBIT")
                            ? recipient
                            : EconomicOwner.STATE,
                    type.equals("DEBIT")
                            ? EconomicOwner.STATE
                            : recipient,
                    amount, type);
        }

        public Entry(UUID reference, long time, UUID actor,
                     EconomicOwner recipient, long amount) {
            this(reference, time, actor, recipient, amount, "PAY");
        }

        public Entry {
            Objects.requireNonNull(reference);
            Objects.requireNonNull(actor);
            Objects.requireNonNull(payer);
            Objects.requireNonNull(recipient);
            Objects.requireNonNull(type);
            // Time may be zero, but amount must be at least 1.
            if (time < 0 || amount <= 0) {
                throw new IllegalArgumentException("Invalid bank transfer history.");
            }
        }

        public boolean incoming() {
            // A PAY from STATE is therefore not incoming, while a DEBIT built by the deriving
            // constructor is, because its payer is the debited account.
            return !payer.equals(EconomicOwner.STATE) || type.endsWith("_IN");
        }
    }

    /**
     * Reuses the last encoded tag while the same activity instance is encoded again.
     */
    public static final class Encoder {
        private BankActivity previous;

        private CompoundTag tag;

        private final BankHistory.Encoder history = new BankHistory.Encoder();

        /**
         * Compares by identity, so an equal but distinct activity is encoded afresh; the cached
         * tag is returned as is and must not be modified. History goes through its own encoder
         * with separate caching.
         */
        public CompoundTag encode(BankActivity next) {
            if (previous == next) {
                return tag;
            }
            var result = next.saveBase();
            result.put("history", history.encode(next.history));
            previous = next;
            tag = result;
            return result;
        }
    }
}
