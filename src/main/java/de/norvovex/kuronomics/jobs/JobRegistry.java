/*
 * Immutable holder of the compiled job configuration and of the value types it is built from: jobs
 * with their pay mode and their task rules indexed by type and target, the authority that decides
 * who may appoint whom, and the list of datapack tasks. A registry is first made from
 * economy_jobs.toml through the two-argument constructor, and JobTaskLoader then returns a new one
 * with its rules merged in. The compact constructor freezes all three collections.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.api.JobTaskApi;
import de.norvovex.kuronomics.api.JobTaskType;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.integration.RegionProtectionService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * The compiled job definitions. jobs keeps the order of economy_jobs.toml, naturalBlocks holds
 * every block a natural_only rule targets, and tasks lists the datapack tasks merged in by
 * JobTaskLoader.
 */
public record JobRegistry(Map<String, Job> jobs, Set<Object> naturalBlocks, List<JobTaskApi.Task> tasks) {
    /**
     * Has no jobs, so salary gives 0 for every account.
     */
    public static final JobRegistry EMPTY = new JobRegistry(Map.of(), Set.of());

    public JobRegistry {
        // A LinkedHashMap copy keeps the insertion order that /jobs list shows; Map.copyOf would
        // not.
        jobs = Collections.unmodifiableMap(new LinkedHashMap<>(jobs));
        // Set.copyOf and List.copyOf reject null elements, and Set.copyOf also drops duplicates.
        naturalBlocks = Set.copyOf(naturalBlocks);
        tasks = List.copyOf(tasks);
    }

    /** A registry read from economy_jobs.toml alone, before any datapack task is merged in. */
    public JobRegistry(Map<String, Job> jobs, Set<Object> naturalBlocks) {
        this(jobs, naturalBlocks, List.of());
    }

    /**
     * The PayDay salary of the account's job. A job missing from the registry, "unemployed"
     * included, pays nothing, and PaydayService keeps that account's earnings for later.
     */
    public long salary(Account account) {
        // Any job id without an entry, null included, finds no job and yields 0.
        Job job = jobs.get(account.job());
        return job == null ? 0 : job.salary(account);
    }

    /**
     * STATIC pays a fixed base. TASK_BASED adds task earnings and is the only mode JobTaskLoader
     * accepts datapack tasks for.
     */
    public enum Mode { STATIC, TASK_BASED }

    /**
     * Whom a job may appoint or dismiss: nobody, holders of common (unappointed) jobs, lower
     * positions of its own department, or every lower position.
     */
    public enum Appointments { NONE, COMMON, DEPARTMENT, ALL }

    /** Tier 0 is a common job; any higher tier is a position that is filled by appointment. */
    public record Authority(String department, int tier, Appointments appointments) {
        public boolean appointed() {
            return tier > 0;
        }

        /**
         * Authority only ever reaches positions of a strictly lower tier, so no office can appoint
         * its own peers or superiors. For example the governor (bank, tier 3, DEPARTMENT) manages
         * the bank chairman (bank, 2) and bankers (bank, 1); the employment officer (tier 1,
         * COMMON) manages tier-0 jobs; the president (tier 100, ALL) everything below 100.
         */
        public boolean canManage(Authority target) {
            // This is checked before the scope, so even ALL cannot reach an equal tier: two tier-3
            // offices cannot manage each other.
            if (target.tier() >= tier) return false;
            return switch (appointments) {
                case NONE -> false;
                // COMMON reaches only tier 0, so a tier-2 office with COMMON cannot manage a
                // tier-1 position.
                case COMMON -> !target.appointed();
                // Departments are matched by name only, so a lower tier in another department is
                // out of reach.
                case DEPARTMENT -> department.equals(target.department());
                case ALL -> true;
            };
        }
    }

    /**
     * One task rule. gain is cents per unit, cap the rule's own limit per PayDay (Long.MAX_VALUE
     * for none), and an empty tools set accepts any tool. A null condition or matcher always
     * passes; rules with a matcher come from datapack tasks and pay only through custom triggers.
     */
    public record Rule(String id, long gain, long cap, boolean natural, Set<Item> tools,
                       Predicate<ServerPlayer> condition, Predicate<JobTaskType.Trigger<?>> matcher) {
        public Rule(String id, long gain, long cap, boolean natural, Set<Item> tools) {
            this(id, gain, cap, natural, tools, null, null);
        }
    }

    /**
     * index maps a task type id to its targets (Block, Item or EntityType for built-in types, a
     * ResourceLocation for custom ones) and each target to its rules in file order. STATIC jobs
     * have max == base; unlimited slots are Integer.MAX_VALUE and no gain cap is Long.MAX_VALUE.
     */
    public record Job(String id, String name, Mode mode, long base, long max, long gainCap, int slots,
                      List<String> zones, Set<ResourceLocation> dimensions, Set<ResourceLocation> biomes,
                      Set<RegionProtectionService.Capability> capabilities,
                      Map<String, Map<Object, List<Rule>>> index, Authority authority) {
        /** Never null: a type or target without rules gives an empty list. */
        public List<Rule> rules(String type, Object target) {
            // Both lookups fall back to a default, so an unknown type and a known type with an
            // unknown target both end at List.of().
            return index.getOrDefault(type, Map.of()).getOrDefault(target, List.of());
        }

        /**
         * STATIC pays base. TASK_BASED pays base plus the account's task earnings, never more than
         * max: base 100, max 500 and earnings 250 give 350; earnings 600 give 500.
         */
        public long salary(Account account) {
            // A STATIC salary ignores the account, so task earnings play no part in it.
            if (mode == Mode.STATIC) return base;
            // Earnings are clamped to the span first, so the sum cannot overflow.
            return base + Math.min(account.jobEarnings(), max - base);
        }
    }
}
