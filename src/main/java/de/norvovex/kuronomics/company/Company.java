/*
 * Holds a company as an immutable record with its members, status, latest payday statement and
 * optional bankruptcy record, plus the nested value types for these. The compact constructors
 * check every rule on creation. The wither-style methods at the end build a new Company through
 * the canonical constructor, so each change is checked again. displayName and normalizedName give
 * one shared rule for cleaning and comparing names.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record Company(
        UUID id, String name, long createdAt, UUID ceo, Map<UUID, Member> members,
        Status status, Statement lastPayday, Bankruptcy bankruptcy
) {
    /**
     * Shorthand for a company with no bankruptcy record.
     */
    public Company(UUID id, String name, long createdAt, UUID ceo, Map<UUID, Member> members, Status status, Statement lastPayday) {
        this(id, name, createdAt, ceo, members, status, lastPayday, null);
    }

    public enum Status { ACTIVE, CLOSING, CLOSED }
    public enum Rank { EMPLOYEE, MANAGER, DIRECTOR, CEO }
    public record Member(Rank rank, long salary) {
        public Member {
            Objects.requireNonNull(rank);
            if (salary < 0) throw new IllegalArgumentException("Negative salary");
        }
    }
    /**
     * Only the kinds INCOMING, OUTGOING and WARNING pass, and the amount may not be negative; the
     * short form leaves party as null.
     */
    public record Line(String kind, String label, long amount, EconomicOwner party) {
        public Line(String kind, String label, long amount) { this(kind, label, amount, null); }
        public Line {
            Objects.requireNonNull(kind); Objects.requireNonNull(label);
            if (amount < 0 || !Set.of("INCOMING", "OUTGOING", "WARNING").contains(kind)) {
                throw new IllegalArgumentException("Invalid Company statement line");
            }
        }
    }
    public record Statement(
            long cycleDay, long cutoff, long opening, long released, long closing,
            List<Line> lines, boolean debug
    ) {
        public Statement(long cycleDay, long cutoff, long opening, long released, long closing, List<Line> lines) { this(cycleDay, cutoff, opening, released, closing, lines, false); }
        /**
         * The lines list is copied, so later changes to the caller's list cannot reach the
         * statement. Opening and closing are not checked and may be negative.
         */
        public Statement {
            lines = List.copyOf(lines);
            if (cycleDay < 0 || cutoff < 0 || released < 0) {
                throw new IllegalArgumentException("Invalid Company statement");
            }
        }
    }
    public record Bankruptcy(long debt, long penalty, long time, long bankLoanRemainder) {
        public Bankruptcy(long debt, long penalty, long time) { this(debt, penalty, time, 0); }
        /**
         * The debt must be strictly positive, so a zero-debt bankruptcy cannot be recorded.
         */
        public Bankruptcy {
            if (debt <= 0 || penalty < 0 || time < 0 || bankLoanRemainder < 0) throw new IllegalArgumentException("Invalid bankruptcy record");
        }
    }

    /**
     * The name is cleaned first, so the stored name is always in display form. A bankrupt company
     * cannot be ACTIVE. Any company that is not CLOSED needs its ceo entry ranked CEO and exactly
     * one CEO member. A CLOSED company must have no members at all.
     */
    public Company {
        Objects.requireNonNull(id);
        Objects.requireNonNull(ceo);
        Objects.requireNonNull(status);
        name = displayName(name);
        members = Map.copyOf(members);
        if (createdAt < 0) throw new IllegalArgumentException("Invalid creation time");
        if (bankruptcy != null && status == Status.ACTIVE) throw new IllegalArgumentException("Bankrupt Company is still active");
        if (status != Status.CLOSED && (
                members.get(ceo) == null || members.get(ceo).rank() != Rank.CEO
                || members.values().stream().filter(m -> m.rank() == Rank.CEO).count() != 1)) {
            throw new IllegalArgumentException("A Company must have exactly one CEO");
        }
        if (status == Status.CLOSED && !members.isEmpty()) throw new IllegalArgumentException("Closed Company retains members");
    }

    /**
     * Applies NFKC, trims, then collapses each run of whitespace to one space, so "  Acme\t\tCorp
     * " becomes "Acme Corp". The 2 to 48 limit counts UTF-16 chars, not code points. Control
     * characters and code point 0x00A7 are rejected.
     */
    public static String displayName(String value) {
        String result = Normalizer.normalize(Objects.requireNonNull(value), Normalizer.Form.NFKC)
                .strip().replaceAll("\\s+", " ");
        if (result.length() < 2 || result.length() > 48 || result.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0x00A7)) {
            throw new IllegalArgumentException("Company names must contain 2–48 printable characters");
        }
        return result;
    }

    /**
     * Lowercases with Locale.ROOT, so "Acme Corp" and "ACME  corp" compare equal whatever the
     * server's locale.
     */
    public static String normalizedName(String value) {
        return displayName(value).toLowerCase(Locale.ROOT);
    }

    /**
     * The members and the CEO are replaced in one step because the constructor checks both
     * together; changing them one at a time would break the single-CEO rule in between.
     */
    public Company membership(Map<UUID, Member> value, UUID leader) {
        return new Company(id, name, createdAt, leader, value, status, lastPayday, bankruptcy);
    }

    /**
     * Moving to CLOSED drops every member so the closed-company rule holds. Moving to any other
     * status keeps the members, and the CEO checks run again.
     */
    public Company status(Status value) {
        return new Company(id, name, createdAt, ceo,
                value == Status.CLOSED ? Map.of() : members, value, lastPayday, bankruptcy);
    }

    public Company statement(Statement value) {
        return new Company(id, name, createdAt, ceo, members, status, value, bankruptcy);
    }

    /**
     * Forces CLOSING, because the constructor refuses a bankruptcy record on an ACTIVE company.
     */
    public Company bankrupt(Bankruptcy value) {
        return new Company(id, name, createdAt, ceo, members, Status.CLOSING, lastPayday, value);
    }
}
