/*
 * Immutable per-player account snapshot. Each replacing method returns a new Account, and the
 * compact constructor rechecks every invariant on each copy, so an invalid update fails at the
 * call that made it. Job and task earnings reset on a job change and on payday.
 */
package de.norvovex.kuronomics.economy.data;

import java.util.Map;

public record Account(long balance, long pendingIncome, long playTicks, long paydaySequence, String job,
                      String entry, boolean suspended, String suspensionReason, long jobEarnings,
                      Map<String, Long> taskEarnings) {
    /**
     * Shorter form that starts with zero job earnings and an empty task map.
     */
    public Account(long balance, long pendingIncome, long playTicks, long paydaySequence,
                   String job, String entry, boolean suspended, String suspensionReason) {
        this(balance, pendingIncome, playTicks, paydaySequence, job, entry, suspended, suspensionReason, 0, Map.of());
    }
    public Account {
        // Map.copyOf stores an unmodifiable copy and throws NullPointerException on a null map,
        // key or value before the range checks run.
        taskEarnings = Map.copyOf(taskEarnings);
        if (jobEarnings < 0 || taskEarnings.values().stream().anyMatch(v -> v < 0))
            throw new IllegalArgumentException("Invalid job earnings");
        if (pendingIncome < 0 || playTicks < 0 || paydaySequence < 0
                || job == null || job.isBlank() || entry == null || suspensionReason == null)
            throw new IllegalArgumentException("Invalid account data");
    }
    /**
     * empty() returns this one shared instance. Sharing works because neither the record nor its
     * copied map can change.
     */
    private static final Account EMPTY = new Account(0, 0, 0, 0, "unemployed", "\"no entry\"", false, "");
    public static Account empty() { return EMPTY; }
    public Account balance(long value) {
        return new Account(value, pendingIncome, playTicks, paydaySequence, job, entry,
                suspended, suspensionReason, jobEarnings, taskEarnings);
    }
    public Account pending(long value) {
        return new Account(balance, value, playTicks, paydaySequence, job, entry,
                suspended, suspensionReason, jobEarnings, taskEarnings);
    }
    public Account ticks(long value) {
        return new Account(balance, pendingIncome, value, paydaySequence, job, entry,
                suspended, suspensionReason, jobEarnings, taskEarnings);
    }

    // Earnings only carry over when the job stays the same
    public Account job(String value) {
        return new Account(balance, pendingIncome, playTicks, paydaySequence, value, entry,
                suspended, suspensionReason, value.equals(job) ? jobEarnings : 0, value.equals(job) ? taskEarnings : Map.of());
    }
    public Account entry(String value) {
        return new Account(balance, pendingIncome, playTicks, paydaySequence, job, value,
                suspended, suspensionReason, jobEarnings, taskEarnings);
    }
    /**
     * The reason must be non-null even when lifting a suspension, or the constructor throws.
     */
    public Account suspension(boolean value, String reason) {
        return new Account(balance, pendingIncome, playTicks, paydaySequence, job, entry,
                value, reason, jobEarnings, taskEarnings);
    }

    /**
     * Replaces both earnings fields at once. A negative amount or counter fails the constructor
     * check.
     */
    public Account earnings(long amount, Map<String, Long> counters) {
        return new Account(balance, pendingIncome, playTicks, paydaySequence, job, entry, suspended,
                suspensionReason, amount, counters);
    }

    /**
     * Settles a payday. It sets the new balance, clears pending income, play ticks and all
     * earnings, and advances the sequence, for example from 4 to 5. incrementExact throws at
     * Long.MAX_VALUE instead of wrapping.
     */
    public Account paid(long value) {
        return new Account(value, 0, 0, Math.incrementExact(paydaySequence), job, entry,
                suspended, suspensionReason, 0, Map.of());
    }
}
