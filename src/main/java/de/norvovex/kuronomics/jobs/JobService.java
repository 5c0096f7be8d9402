/*
 * Tracks each server's job state: it publishes job definitions into the economy ledger, counts how
 * many accounts hold each job, moves players between jobs while settling their earnings, and turns
 * task completions into job earnings limited by rules, caps and location. There is one instance
 * per server, created on demand and reachable only from the server thread. Occupancy counts are
 * built lazily from the ledger's employment accounts and then adjusted in place by assignments.
 * Two revision counters rise on each definition or occupancy change. Task rewards are computed by
 * preview without writing anything, then stored by completed or completeCustom, which also record
 * progress and queue completion events.
 */
package de.norvovex.kuronomics.jobs;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.api.JobTaskApi;
import de.norvovex.kuronomics.api.JobTaskType;
import de.norvovex.kuronomics.api.event.JobChangedEvent;
import de.norvovex.kuronomics.api.event.JobTaskCompletedEvent;
import de.norvovex.kuronomics.economy.EconomicEventQueue;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.Receipt;
import de.norvovex.kuronomics.integration.PropertyIntegrations;
import de.norvovex.kuronomics.integration.RegionProtectionService;
import de.norvovex.kuronomics.mailbox.MailboxStore;
import de.norvovex.kuronomics.menu.CentralBankMenu;
import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.util.ModText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class JobService {
    private final MinecraftServer server;
    private final EconomyLedger ledger;
    private final WorkZones zones;
    /**
     * Incremented on every run of the four-argument location check, including runs that end in a
     * rejection.
     */
    private long spatialChecks;

    public long spatialChecks() {
        return spatialChecks;
    }

    /**
     * Job id to the number of employment accounts holding it. Assignments decrement the old job in
     * place, so an entry can fall to zero or below, which is why occupancy clamps the value.
     */
    private final Map<String, Integer> occupied = new HashMap<>();
    /**
     * False until the first rebuild; methods that read counts call rebuildOccupancy first whenever
     * this is still false.
     */
    private boolean occupancyReady;
    /**
     * The registry last handed to install, kept without compiled datapack tasks so
     * refreshDatapacks can recompile from it.
     */
    private JobRegistry baseRegistry = JobRegistry.EMPTY;
    private boolean definitionsInitialized;
    /**
     * Both counters only ever increase, so a reader can store a value and compare it later to
     * detect changed definitions or occupancy.
     */
    private long registryRevision, occupancyRevision;

    public long registryRevision() {
        return registryRevision;
    }

    public long occupancyRevision() {
        return occupancyRevision;
    }

    public int occupancy(String id) {
        // Unknown ids give 0, and negative counts are reported as 0.
        return Math.max(0, occupied.getOrDefault(id, 0));
    }

    /**
     * Keyed weakly by server, so a discarded server's instance can be collected; stop also removes
     * it explicitly.
     */
    private static final Map<MinecraftServer, JobService> SERVICES = new WeakHashMap<>();

    private JobService(MinecraftServer server) {
        this.server = server;
        this.ledger = EconomyLedger.get(server);
        this.zones = WorkZones.get(server);
    }

    public static JobService get(MinecraftServer server) {
        // The map is not synchronized, so the thread check runs before any lookup or creation.
        if (!server.isSameThread()) throw new IllegalStateException("Jobs accessed off server thread");
        return SERVICES.computeIfAbsent(server, JobService::new);
    }

    public static void stop(MinecraftServer server) {
        SERVICES.remove(server);
        // Clears state shared through static JobActions, which is not tied to one server.
        JobActions.clear();
        JobTaskProgress.stop(server);
    }

    public void reload() {
        install(JobsConfig.load(server));
    }

    void migrateMinerExample() {
        if (!occupancyReady) rebuildOccupancy();
        // Skips the scan and the commit when no account holds the old id.
        if (occupancy("miner_example") == 0) return;
        Map<UUID, Account> updates = new HashMap<>();
        ledger.employmentAccounts().forEach((id, a) -> {
            // Copies every other field unchanged and replaces only the job id with "miner".
            if (a.job().equals("miner_example"))
                updates.put(id, new Account(a.balance(), a.pendingIncome(), a.playTicks(), a.paydaySequence(),
                        "miner", a.entry(), a.suspended(), a.suspensionReason(), a.jobEarnings(), a.taskEarnings()));
        });
        if (!updates.isEmpty()) {
            ledger.commitTransaction(UUID.randomUUID(), "rename-task-miner", updates, List.of(), List.of(), Set.of());
            // Both job ids changed count, so the counts are rebuilt rather than adjusted.
            rebuildOccupancy();
        }
    }

    public void install(JobRegistry registry) {
        if (!server.isSameThread()) throw new IllegalStateException("Job definitions accessed off server thread");
        JobRegistry merged;
        try {
            // Merges datapack-defined tasks into the given registry; an invalid definition throws
            // here.
            merged = JobTaskLoader.compile(server, registry);
        } catch (RuntimeException invalid) {
            // On the first install a failure still publishes the uncompiled registry, so the
            // server has definitions before the error propagates. A failed later install leaves
            // the previous definitions and baseRegistry in place.
            if (!definitionsInitialized) {
                publish(registry);
                baseRegistry = registry;
                definitionsInitialized = true;
            }
            throw invalid;
        }
        publish(merged);
        baseRegistry = registry;
        definitionsInitialized = true;
    }

    public void refreshDatapacks() {
        publish(JobTaskLoader.compile(server, baseRegistry));
    }

    private void publish(JobRegistry registry) {
        if (!server.isSameThread()) throw new IllegalStateException("Job definitions accessed off server thread");
        if (!occupancyReady) rebuildOccupancy();
        // Refuses to publish while either single-holder office is held by more than one account.
        for (String office : List.of("president", "central_bank_governor")) if (occupancy(office) > 1)
            throw new IllegalArgumentException("Multiple holders of " + office
                    + "; resolve duplicate assignments before loading job authority.");
        // Blocks watched as natural by the current registry stay watched. For example, current {a,
        // b} and new {b, c} publish {a, b, c}.
        if (!registry.naturalBlocks().containsAll(ledger.jobs().naturalBlocks())) {
            var watched = new HashSet<>(ledger.jobs().naturalBlocks());
            watched.addAll(registry.naturalBlocks());
            registry = new JobRegistry(registry.jobs(), watched, registry.tasks());
        }
        ledger.jobs(registry);
        // Set in the ledger first, then the revision rises and dependent views are refreshed
        // against the new definitions.
        registryRevision++;
        TaskExtensions.API.writeReference(registry);
        CentralBankMenu.refreshAll(server);
        // Passes the new set of job ids so applications for jobs that are no longer defined can be
        // invalidated.
        JobApplications.get(server).invalidateMissing(server, registry.jobs().keySet());
        JobMenu.refreshAll(server);
        // Jobs with zones depend on the region integration; without it only a warning is logged
        // and loading continues.
        if (!PropertyIntegrations.get().available() && registry.jobs().values().stream()
                .anyMatch(j -> !j.zones().isEmpty()))
            LogUtils.getLogger().warn("WorldGuard is not installed; WorkZone constraints are unavailable.");
    }

    public JobRegistry registry() {
        return ledger.jobs();
    }

    public void rebuildOccupancy() {
        occupied.clear();
        // One count per employment account, grouped by its job string.
        ledger.employmentAccounts().values()
                .forEach(a -> occupied.merge(a.job(), 1, Integer::sum));
        occupancyReady = true;
        occupancyRevision++;
    }

    public void imported(UUID playerId, Account account) {
        // Counts that were never built are rebuilt in full instead of incremented, so the imported
        // account is not counted twice.
        if (!occupancyReady) rebuildOccupancy();
        else {
            occupied.merge(account.job(), 1, Integer::sum);
            occupancyRevision++;
        }
        // The menu refresh treats the imported player as coming from "unemployed".
        JobMenu.refreshEmployment(server, playerId, "unemployed", account.job());
    }

    public boolean assign(UUID playerId, String id) {
        // Keeps preserveEarned false, so a player with unsettled job earnings is refused instead
        // of settled.
        return assign(playerId, id, false);
    }

    public boolean assignNotified(UUID playerId, String id, String notice) {
        // Settles earnings like an appointment and sends the given legacy-formatted text instead
        // of the standard job message.
        return assign(playerId, id, true, notice);
    }

    private boolean assign(UUID playerId, String id, boolean preserveEarned) {
        return assign(playerId, id, preserveEarned, null);
    }

    /**
     * Checks run in order: thread, known job, no-op when unchanged, unsettled earnings, return
     * lock, free slot. All of them run before anything is written. Only "unemployed" may be
     * assigned without a definition, and it has no slot limit.
     */
    private boolean assign(UUID playerId, String id, boolean preserveEarned, String notice) {
        if (!server.isSameThread()) throw new IllegalStateException("Jobs accessed off server thread");
        if (!occupancyReady) rebuildOccupancy();
        JobRegistry.Job job = registry().jobs().get(id);
        if (job == null && !id.equals("unemployed"))
            throw new IllegalArgumentException("Unknown job '" + id + "'");
        Account old = ledger.account(playerId);
        // Returns false without committing, messaging or changing counts.
        if (old.job().equals(id)) return false;
        if (old.jobEarnings() != 0 && !preserveEarned)
            throw new IllegalArgumentException("Finish PayDay earnings before changing jobs.");
        // Task-earnings keys under this prefix mark jobs whose pay was settled during the current
        // payday sequence. Their presence blocks returning to that job until the sequence
        // advances.
        String lockPrefix = "kuronomics:appointed-pay:" + old.paydaySequence() + ":";
        if (old.taskEarnings().containsKey(lockPrefix + id))
            throw new IllegalArgumentException("Collect your next personal PayDay before returning to this job.");
        if (job != null && occupancy(id) >= job.slots())
            throw new IllegalArgumentException("Job is full.");
        // Only lock keys of the current sequence carry over; all other task counters reset with
        // the job change.
        Map<String, Long> settledJobs = new HashMap<>();
        old.taskEarnings().forEach((key, value) -> {
            if (key.startsWith(lockPrefix)) settledJobs.put(key, value);
        });
        // For example, leaving "farmer" in sequence 7 with 300 earned leaves
        // {"kuronomics:appointed-pay:7:farmer": 300}, sets job earnings to 0 and raises pending
        // income by 300.
        if (old.jobEarnings() != 0)
            settledJobs.put(lockPrefix + old.job(), old.jobEarnings());
        Account replacement = old.job(id).earnings(0, settledJobs);
        if (old.jobEarnings() != 0)
            replacement = replacement.pending(Math.addExact(old.pendingIncome(), old.jobEarnings()));
        UUID reference = UUID.randomUUID();
        // The fingerprint names the player and both jobs; the reference is random, so each change
        // commits as a new transaction.
        String fingerprint = "job-change|" + playerId + "|" + old.job() + "|" + id;
        // Unsettled job earnings move to pending income and are staged against the state treasury.
        if (old.jobEarnings() == 0)
            ledger.commitTransaction(reference, fingerprint, Map.of(playerId, replacement), List.of(), List.of(), Set.of());
        else {
            var updates = EconomyLedger.personalUpdates(Map.of(playerId, replacement));
            // The treasury side is staged with the negated earnings, balancing the amount moved
            // into the player's pending income.
            StateTreasury.stage(ledger, updates, Math.negateExact(old.jobEarnings()));
            ledger.commitOwners(reference, fingerprint, updates,
                    List.of(new Receipt(playerId, "Earned job pay: " + old.job(), old.jobEarnings())),
                    ledger.companies(), Map.of());
        }
        // Counts move only after the commit succeeds, so a throwing commit leaves occupancy
        // unchanged.
        occupied.merge(old.job(), -1, Integer::sum);
        ledger.notifyAfterCommit(new JobChangedEvent(playerId, reference, old.job(), id));
        occupied.merge(id, 1, Integer::sum);
        occupancyRevision++;
        CentralBankMenu.employmentChanged(server, playerId);
        JobMenu.refreshEmployment(server, playerId, old.job(), id);
        var player = server.getPlayerList().getPlayer(playerId);
        // Offline players get a mailbox flag so notifyOnLogin shows the message later; online
        // players are told at once and the flag is cleared.
        if (player == null) MailboxStore.get(server).jobNotice(playerId, true);
        else if (notice == null) notifyJob(player);
        else {
            player.sendSystemMessage(ModText.legacy(notice));
            MailboxStore.get(server).jobNotice(playerId, false);
        }
        return true;
    }

    private void notifyJob(ServerPlayer player) {
        var account = ledger.account(player.getUUID());
        // Unemployed players see a yellow notice and employed players a green one naming their
        // job.
        player.sendSystemMessage(Component.literal(account.job().equals("unemployed") ? "You no longer have a job."
                : "You are now working as " + displayName(account) + ".").withStyle(account.job().equals("unemployed")
                ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        // Clears the pending mailbox flag once the message has been shown.
        MailboxStore.get(server).jobNotice(player.getUUID(), false);
    }

    public void notifyOnLogin(ServerPlayer player) {
        if (MailboxStore.get(server).hasJobNotice(player.getUUID())) {
            notifyJob(player);
            // Saved because clearing the mailbox flag changed persisted state.
            FinancialPersistence.save(server);
        }
    }

    public void requireUnemployed(UUID player) {
        if (!ledger.account(player).job().equals("unemployed"))
            throw new IllegalArgumentException("Quit your current job first with /jobs quit.");
    }

    /**
     * Self-service joining: only from "unemployed" and only into defined jobs that need no
     * appointment.
     */
    public boolean start(UUID player, String id) {
        requireUnemployed(player);
        requireOpen(id);
        return assign(player, id);
    }

    public void quit(ServerPlayer player) {
        if (ledger.account(player.getUUID()).job().equals("unemployed"))
            throw new IllegalArgumentException("You don't have a job to quit.");
        // Pending deliveries are recovered while the player still holds the job.
        JobDelivery.recover(player);
        // preserveEarned is true, so unsettled earnings move to pending income instead of blocking
        // the quit.
        assign(player.getUUID(), "unemployed", true);
        FinancialPersistence.save(server);
    }

    /**
     * Validates the whole group before changing anyone, so a failed check leaves all players
     * unchanged.
     */
    public void assign(Collection<ServerPlayer> players, String id) {
        if (!occupancyReady) rebuildOccupancy();
        for (ServerPlayer player : players) JobDelivery.recover(player);
        JobRegistry.Job job = registry().jobs().get(id);
        if (job == null && !id.equals("unemployed"))
            throw new IllegalArgumentException("Unknown job '" + id + "'");
        // Only players not already in the job need slots. For example, with 5 slots, 3 taken and
        // three players of whom one already holds the job, 2 are joining and 2 slots are free, so
        // the check passes.
        long joining = players.stream().filter(p -> !ledger.account(p.getUUID()).job().equals(id)).count();
        if (job != null && joining > job.slots() - occupancy(id))
            throw new IllegalArgumentException("No free slots for " + job.name());
        for (ServerPlayer p : players) {
            Account old = ledger.account(p.getUUID());
            if (old.job().equals(id)) continue;
            // Same return lock as the single assign, checked for every player before the first
            // change.
            if (old.taskEarnings().containsKey(
                    "kuronomics:appointed-pay:" + old.paydaySequence() + ":" + id))
                throw new IllegalArgumentException("Collect the next personal PayDay before returning to this job.");
        }
        boolean changed = false;
        for (ServerPlayer p : players) changed |= assign(p.getUUID(), id, true);
        // Saves only when at least one player actually changed job.
        if (changed) FinancialPersistence.save(server);
    }

    public JobRegistry.Job employment(ServerPlayer player) {
        Account account = ledger.employment(player.getUUID());
        // Null when the player has no employment account, is suspended, or holds a job id missing
        // from the registry.
        return account == null || account.suspended() ? null : registry().jobs().get(account.job());
    }

    public void requireOpen(String id) {
        JobRegistry.Job job = registry().jobs().get(id);
        // Unknown ids are rejected with the same message as appointed positions.
        if (job == null || job.authority().appointed())
            throw new IllegalArgumentException("This position needs an appointment.");
    }

    public void requireAppointment(UUID actor, UUID target, String next) {
        Account from = ledger.account(actor), current = ledger.account(target);
        JobRegistry.Job actorJob = registry().jobs().get(from.job());
        // An actor in a single-holder office must be its only holder; otherwise conflicting
        // assignments exist.
        if ((from.job().equals("president") || from.job().equals("central_bank_governor"))
                && occupancy(from.job()) != 1)
            throw new IllegalArgumentException("This office has conflicting assignments. Ask an administrator to resolve them.");
        if (from.suspended() || actorJob == null || actorJob.authority().appointments()
                == JobRegistry.Appointments.NONE)
            throw new IllegalArgumentException("Your job cannot appoint or dismiss people.");
        // Authority is needed over both the target's current job and the new one; "unemployed"
        // needs none.
        for (String id : List.of(current.job(), next)) {
            if (id.equals("unemployed")) continue;
            JobRegistry.Job job = registry().jobs().get(id);
            // A job id with no definition can only be managed by an actor whose appointments are
            // ALL.
            if (job == null ? actorJob.authority().appointments() != JobRegistry.Appointments.ALL
                    : !actorJob.authority().canManage(job.authority()))
                throw new IllegalArgumentException("That position is outside your appointment authority.");
        }
        // Checked last, so an unknown target job is reported only after authority over it has been
        // confirmed.
        if (!next.equals("unemployed") && !registry().jobs().containsKey(next))
            throw new IllegalArgumentException("Unknown job.");
    }

    public boolean appoint(UUID actor, UUID target, String id) {
        requireAppointment(actor, target, id);
        // Appointments settle unsettled earnings instead of refusing the change.
        return assign(target, id, true);
    }

    public boolean relevant(ServerPlayer player, String type, Object target) {
        JobRegistry.Job job = employment(player);
        // True only for task-based jobs that have at least one rule for this type and target;
        // location is not checked.
        return job != null && job.mode() == JobRegistry.Mode.TASK_BASED && !job.rules(type, target).isEmpty();
    }

    private boolean location(JobRegistry.Job job, ServerPlayer player, BlockPos pos) {
        // The default zone test asks the property integration whether the region contains the
        // position.
        return location(job, player, pos, zone -> PropertyIntegrations.get().containsRegion(player.serverLevel(),
                zone.region(), zone.binding(), pos));
    }

    /** Dimension and biome are checked before any work zone lookup. */
    private boolean location(JobRegistry.Job job, ServerPlayer player, BlockPos pos,
                             java.util.function.Predicate<WorkZones.Zone> contains) {
        spatialChecks++;
        // An empty dimension or biome list allows every dimension or biome.
        if (!job.dimensions().isEmpty() && !job.dimensions().contains(player.level().dimension().location()))
            return false;
        if (!job.biomes().isEmpty() && !job.biomes().contains(
                player.serverLevel().getBiome(pos).unwrapKey().orElseThrow().location()))
            return false;
        // A job without zones passes once dimension and biome match.
        return job.zones().isEmpty() || zones.matches(player.serverLevel(), job.zones(), contains);
    }

    public boolean workAccess(ServerPlayer player, BlockPos pos,
                              RegionProtectionService.Capability capability) {
        JobRegistry.Job job = employment(player);
        // Only jobs with work zones grant protected access, and only for capabilities the job
        // lists.
        return job != null && !job.zones().isEmpty() && job.capabilities().contains(capability)
                && workTarget(job, player, pos, capability, null)
                && location(job, player, pos);
    }

    public boolean workAccess(ServerPlayer player, BlockPos pos,
                              RegionProtectionService.Capability capability,
                              java.util.function.Predicate<WorkZones.Zone> contains) {
        // Delegates with no entity target, so entity capabilities are refused by workTarget.
        return workAccess(player, pos, capability, null, contains);
    }

    public boolean workAccess(ServerPlayer player, BlockPos pos,
                              RegionProtectionService.Capability capability,
                              net.minecraft.world.entity.EntityType<?> target,
                              java.util.function.Predicate<WorkZones.Zone> contains) {
        JobRegistry.Job job = employment(player);
        return job != null && !job.zones().isEmpty() && job.capabilities().contains(capability)
                && workTarget(job, player, pos, capability, target) && location(job, player, pos, contains);
    }

    /**
     * The first switch grants access when the job has any rule of the matching type, whatever the
     * block. Container access is always granted, and entity capabilities are decided by entity
     * rules alone. Other cases go on to inspect the block at the position.
     */
    private boolean workTarget(JobRegistry.Job job, ServerPlayer player, BlockPos pos,
                               RegionProtectionService.Capability capability,
                               net.minecraft.world.entity.EntityType<?> target) {
        switch (capability) {
            case BREAK -> { if (job.index().containsKey("break_block")) return true; }
            case PLACE -> { if (job.index().containsKey("place_block")) return true; }
            case INTERACT -> {
                if (job.index().containsKey("craft_item") || job.index().containsKey("fish_item"))
                    return true;
            }
            case CONTAINER -> { return true; }
            case ENTITY_DAMAGE -> {
                return target != null && !job.rules("kill_entity", target).isEmpty();
            }
            case ENTITY_INTERACT -> {
                return target != null && (!job.rules("feed_animal", target).isEmpty() ||
                        !job.rules("breed_animal", target).isEmpty() ||
                        !job.rules("shear_entity", target).isEmpty() ||
                        !job.rules("tame_entity", target).isEmpty());
            }
            default -> { }
        }
        // An unloaded chunk is refused without being loaded.
        if (!player.serverLevel().hasChunkAt(pos)) return false;
        var state = player.serverLevel().getBlockState(pos);
        return switch (capability) {
            // Breaking is allowed only for mature blocks that a harvest rule rewards.
            case BREAK -> JobActions.mature(state) &&
                    !job.rules("harvest_crop", state.getBlock()).isEmpty();
            case PLACE -> !job.rules("plant_crop", state.getBlock()).isEmpty();
            case INTERACT -> !job.rules("plant_crop", state.getBlock()).isEmpty() ||
                    (JobActions.mature(state) && !job.rules("harvest_crop", state.getBlock()).isEmpty());
            default -> false;
        };
    }

    public long completed(ServerPlayer player, String type, Object target, BlockPos pos,
                          ItemStack tool, int count, boolean natural) {
        // Null means the action earns nothing, so the ledger is left untouched.
        Account after = preview(player, type, target, pos, tool, count, natural);
        if (after == null) return 0;
        Account before = ledger.account(player.getUUID());
        long previous = before.jobEarnings();
        // Stored directly as task earnings, not as a recorded transaction, which is why the event
        // below carries no reference.
        ledger.taskEarnings(player.getUUID(), after);
        taskRecorded(player, type, target, count, null, before, after);
        // Returns only the increase this action produced.
        return after.jobEarnings() - previous;
    }

    public JobTaskApi.Completion completeCustom(ResourceLocation type, UUID occurrence, ResourceLocation target,
                                                JobTaskType.Trigger<?> trigger) {
        ServerPlayer player = trigger.player();
        // Runs before the duplicate check or any other work.
        FinancialWriter.check(server);
        // The reference is derived from type, player and occurrence, so repeating an occurrence
        // yields the same reference and is reported as DUPLICATE. The fingerprint also covers
        // target, count, dimension and packed position.
        UUID reference = EconomyService.stableReference("job-task-action", type + ":" + player.getUUID() + ":" + occurrence);
        String fingerprint = "job-task-action|" + type + "|" + player.getUUID() + "|" + target + "|" +
                trigger.count() + "|" + player.level().dimension().location() + "|" + trigger.position().asLong();
        if (ledger.transactionRecorded(reference, fingerprint))
            return new JobTaskApi.Completion(JobTaskApi.Status.DUPLICATE, 0);
        // Cheap rule check first; preview repeats it and adds caps, conditions and location.
        if (!relevant(player, type.toString(), target))
            return new JobTaskApi.Completion(JobTaskApi.Status.NO_REWARD, 0);
        Account after = preview(player, type.toString(), target, trigger.position(),
                player.getMainHandItem().copy(), trigger.count(), true, trigger);
        if (after == null) return new JobTaskApi.Completion(JobTaskApi.Status.NO_REWARD, 0);
        // Gain is taken before the commit, against the balance that preview started from.
        long gain = Math.subtractExact(after.jobEarnings(), ledger.account(player.getUUID()).jobEarnings());
        Account before = ledger.account(player.getUUID());
        ledger.commitTransaction(reference, fingerprint, Map.of(player.getUUID(), after), List.of(), List.of(), Set.of());
        taskRecorded(player, type.toString(), target, trigger.count(), reference, before, after);
        return new JobTaskApi.Completion(JobTaskApi.Status.REWARDED, gain);
    }

    public Account preview(ServerPlayer player, String type, Object target, BlockPos pos,
                           ItemStack tool, int count, boolean natural) {
        return preview(player, type, target, pos, tool, count, natural, null);
    }

    private void taskRecorded(ServerPlayer player, String type, Object target, int count,
                              UUID reference, Account before, Account after) {
        // Progress is recorded from the before and after accounts before rewards are collected.
        JobTaskProgress.record(player, before, after);
        ArrayList<JobTaskCompletedEvent.Reward> rewards = new ArrayList<>();
        // Rules come from the job held before the action, and each reward is the rise in that
        // rule's counter. Rules that gave nothing are left out.
        for (JobRegistry.Rule rule : registry().jobs().get(before.job()).rules(type, target)) {
            long gain = after.taskEarnings().getOrDefault(rule.id(), 0L) -
                    before.taskEarnings().getOrDefault(rule.id(), 0L);
            if (gain > 0) rewards.add(new JobTaskCompletedEvent.Reward(rule.id(), gain));
        }
        // Bare type names get the "kuronomics" namespace, so "break_block" becomes
        // kuronomics:break_block.
        ResourceLocation typeId = type.contains(":") ? ResourceLocation.parse(type)
                : ResourceLocation.fromNamespaceAndPath("kuronomics", type);
        EconomicEventQueue.accrual(new JobTaskCompletedEvent(player.getUUID(), reference, before.job(),
                typeId, count, rewards));
    }

    private Account preview(ServerPlayer player, String type, Object target, BlockPos pos,
                            ItemStack tool, int count, boolean natural, JobTaskType.Trigger<?> trigger) {
        // Creative and spectator players and non-positive counts never earn.
        if (player.isCreative() || player.isSpectator() || count <= 0) return null;
        JobRegistry.Job job = employment(player);
        if (job == null || job.mode() != JobRegistry.Mode.TASK_BASED) return null;
        List<JobRegistry.Rule> rules = job.rules(type, target);
        if (rules.isEmpty()) return null;
        // Recovers pending deliveries before the account is read, so preview has this side effect
        // even when it returns null.
        JobDelivery.recover(player);
        Account account = ledger.account(player.getUUID());
        // The earning ceiling is the smaller of the salary range and the gain cap; for example,
        // max 1000, base 200 and cap 500 give 500.
        long limit = Math.min(job.max() - job.base(), job.gainCap());
        if (account.jobEarnings() >= limit) return null;
        long earnings = account.jobEarnings();
        HashMap<String, Long> counters = new HashMap<>(account.taskEarnings());
        for (JobRegistry.Rule rule : rules) {
            if (rule.natural() && !natural) continue;
            if (!rule.tools().isEmpty() && !rule.tools().contains(tool.getItem())) continue;
            long used = counters.getOrDefault(rule.id(), 0L);
            // Room is bounded by the job-wide remainder and by this rule's own remaining cap.
            // Earlier rules use up the remainder for later ones.
            long room = Math.min(limit - earnings, Math.max(0L, rule.cap() - used));
            if (room <= 0 || rule.condition() != null && !rule.condition().test(player)) continue;
            // Rules with a matcher apply only to custom triggers the matcher accepts.
            if (rule.matcher() != null && (trigger == null || !rule.matcher().test(trigger))) continue;
            // Comparing against room / count avoids overflowing gain * count. With room 50 and
            // count 4, a gain of 20 exceeds 12 and is clipped to 50, while a gain of 10 pays 40.
            long gain = rule.gain() > room / count ? room : rule.gain() * count;
            if (gain <= 0) continue;
            earnings += gain;
            // Each rule's counter holds the total it has paid, and its cap is checked against that
            // total.
            counters.put(rule.id(), Math.addExact(used, gain));
        }
        // Location is checked last and only when something was earned, so most rejected actions do
        // no spatial lookup.
        if (earnings == account.jobEarnings() ||
                !location(job, player, pos)) return null;
        // Returns a new account without writing it; callers decide whether to store it.
        return account.earnings(earnings, counters);
    }

    public String describe(Account a) {
        JobRegistry.Job j = registry().jobs().get(a.job());
        // Jobs whose definition is gone still show their raw id.
        if (j == null)
            return a.job().equals("unemployed") ? "Unemployed" : a.job() + " (definition unavailable)";
        // Static jobs show their fixed pay; other modes show the base-to-max range.
        return j.name() + " | " + j.mode() + " | Next PayDay: " + Money.format(j.salary(a)) +
                (j.mode() == JobRegistry.Mode.STATIC ? " | Fixed: " + Money.format(j.base()) :
                        " | Base: " + Money.format(j.base()) + " | Max: " + Money.format(j.max())) +
                (j.zones().isEmpty() ? "" : " | WorkZones: " + String.join(", ", j.zones()));
    }

    public String displayName(Account account) {
        JobRegistry.Job job = registry().jobs().get(account.job());
        // "unemployed" shows as "Unemployed", an undefined job shows its raw id, and a defined job
        // shows its configured name.
        return job == null ? (account.job().equals("unemployed") ? "Unemployed" : account.job()) : job.name();
    }

    public Component summary(Account account) {
        JobRegistry.Job job = registry().jobs().get(account.job());
        if (job == null) {
            // The unavailable text gets a dash for unemployed players and the raw job id
            // otherwise.
            return Component.translatable("kuronomics.jobs.unavailable", account.job()
                    .equals("unemployed") ? "—" : account.job());
        }
        MutableComponent text = Component.translatable("kuronomics.jobs.summary", job.name(),
                Component.translatable("kuronomics.jobs.mode." + job.mode().name().toLowerCase(java.util.Locale.ROOT)),
                Money.format(job.salary(account)));
        // Both translation keys receive base and max; the translations decide which values to
        // show.
        text.append(Component.translatable(job.mode() == JobRegistry.Mode.STATIC
                ? "kuronomics.jobs.fixed" : "kuronomics.jobs.range",
                Money.format(job.base()), Money.format(job.max())));
        if (!job.zones().isEmpty())
            text.append(Component.translatable("kuronomics.jobs.zones", String.join(", ", job.zones())));
        return text;
    }
}
