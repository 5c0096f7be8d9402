/*
 * Keeps pending job applications as saved data in the overworld's storage. submit checks the
 * terminal, the job and the player, then records the application; accept, reject and
 * invalidateMissing remove applications. byApplicant is an index of pending that every add and
 * remove keeps in step, so hasPending needs no scan. Each change raises revision, marks the data
 * dirty and refreshes JobMenu viewers.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.block.JobTerminalBlockEntity;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.menu.JobMenu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class JobApplications extends SavedData {
    /**
     * origin joins the dimension id and the terminal's packed block position with ":"; submittedAt
     * is epoch milliseconds.
     */
    public record Application(UUID id, UUID applicant, String applicantName, String jobId, String jobName,
            String origin, String text, long submittedAt) {}

    /**
     * Insertion order is kept, so pending() and the saved list follow submission order.
     */
    private final Map<UUID, Application> pending = new LinkedHashMap<>();
    /**
     * Sets that become empty are dropped, so a key exists only while the applicant has something
     * pending.
     */
    private final Map<UUID, Set<String>> byApplicant = new HashMap<>();
    /**
     * revision is not saved; it starts at zero after each load and rises by one on every changed
     * call.
     */
    private long revision;
    public long revision() { return revision; }

    public static JobApplications get(MinecraftServer server) {
        // The maps are plain collections with no locking, so any access from another thread is
        // refused.
        if (!server.isSameThread()) throw new IllegalStateException("Applications accessed off server thread");
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(JobApplications::new, JobApplications::load), "kuronomics_job_applications");
    }

    public static JobApplications load(CompoundTag tag, HolderLookup.Provider registries) {
        JobApplications store = new JobApplications();
        // 10 is the NBT compound type.
        for (Tag raw : tag.getList("Pending", 10)) {
            CompoundTag row = (CompoundTag) raw;
            try {
                Application a = new Application(row.getUUID("Id"), row.getUUID("Applicant"),
                        row.getString("ApplicantName"), row.getString("JobId"), row.getString("JobName"),
                        row.getString("Origin"), row.getString("Text"), row.getLong("SubmittedAt"));
                store.pending.put(a.id(), a);
                store.byApplicant.computeIfAbsent(a.applicant(), ignored -> new HashSet<>()).add(a.jobId());
            } catch (RuntimeException invalid) {
                throw new IllegalStateException("Invalid saved job application", invalid);
            }
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Application a : pending.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", a.id());
            row.putUUID("Applicant", a.applicant());
            row.putString("ApplicantName", a.applicantName());
            row.putString("JobId", a.jobId());
            row.putString("JobName", a.jobName());
            row.putString("Origin", a.origin());
            row.putString("Text", a.text());
            row.putLong("SubmittedAt", a.submittedAt());
            list.add(row);
        }
        tag.put("Pending", list);
        return tag;
    }

    public List<Application> pending() { return List.copyOf(pending.values()); }
    public Application find(UUID id) { return pending.get(id); }
    public boolean hasPending(UUID applicant, String jobId) { return byApplicant.getOrDefault(applicant, Set.of()).contains(jobId); }

    public Application submit(ServerPlayer player, JobTerminalBlockEntity terminal, String jobId, String text) {
        // Null counts as empty. The stripped length must be 20 to 2000 inclusive, so 19 characters
        // are rejected.
        text = text == null ? "" : text.strip();
        if (text.length() < 20 || text.length() > 2000) throw new IllegalArgumentException("Application must be 20–2000 characters.");
        int range = EconomyEvents.config().jobTerminalRange();
        BlockPos pos = terminal.getBlockPos();
        // Squared distances avoid a square root. With a range of 8 the limit is 64, so a player 9
        // blocks away at the same height (81) is rejected.
        if (!terminal.isValidTerminal(player.serverLevel())
                || player.distanceToSqr(pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5) > (double)range*range)
            throw new IllegalArgumentException("Job Terminal is no longer nearby.");
        JobTerminalBlockEntity.Offer offer = terminal.offer(jobId);
        if (offer == null || offer.mode() != JobTerminalBlockEntity.Availability.APPLICATION_REQUIRED)
            throw new IllegalArgumentException("This job no longer requires an application.");
        JobService service = JobService.get(player.server);
        var job = service.registry().jobs().get(jobId);
        if (job == null) throw new IllegalArgumentException("Job definition is unavailable.");
        service.requireOpen(jobId);
        service.requireUnemployed(player.getUUID());
        if (jobId.length() > 512 || job.name().length() > 2048) throw new IllegalArgumentException("Job name or ID exceeds the application limit.");
        if (player.isSpectator() || EconomyLedger.get(player.server).account(player.getUUID()).suspended())
            throw new IllegalArgumentException("You are not eligible for this job.");
        if (EconomyLedger.get(player.server).account(player.getUUID()).job().equals(jobId))
            throw new IllegalArgumentException("You already hold this job.");
        // A player may have one pending application per job, but several for different jobs.
        if (hasPending(player.getUUID(), jobId)) throw new IllegalArgumentException("You already have a pending application for this job.");
        Application a = new Application(UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(), jobId,
                job.name(), player.level().dimension().location() + ":" + terminal.getBlockPos().asLong(), text,
                System.currentTimeMillis());
        pending.put(a.id(), a);
        byApplicant.computeIfAbsent(a.applicant(), ignored -> new HashSet<>()).add(jobId);
        // changed runs before FinancialPersistence.save, so the new entry is marked dirty and the
        // revision has already risen when the save runs.
        changed(player.server);
        FinancialPersistence.save(player.server);
        return a;
    }

    /**
     * Keeps pending and byApplicant in step when removing, then records the change.
     */
    private void remove(Application a, MinecraftServer server) {
        pending.remove(a.id());
        Set<String> jobs = byApplicant.get(a.applicant());
        if (jobs != null) {
            jobs.remove(a.jobId());
            if (jobs.isEmpty()) byApplicant.remove(a.applicant());
        }
        changed(server);
    }

    private void changed(MinecraftServer server) { revision++; setDirty(); JobMenu.refreshApplications(server); }

    public boolean reject(MinecraftServer server, UUID id) {
        Application a = pending.get(id);
        // An unknown id returns false. An applicant who is offline is not messaged.
        if (a == null) return false;
        remove(a, server);
        ServerPlayer player = server.getPlayerList().getPlayer(a.applicant());
        FinancialPersistence.save(server);
        if (player != null) player.sendSystemMessage(Component.translatable("kuronomics.jobs.application.rejected", a.jobName()));
        return true;
    }

    public boolean accept(MinecraftServer server, UUID id) {
        Application a = pending.get(id);
        if (a == null) return false;
        JobService jobs = JobService.get(server);
        if (!jobs.registry().jobs().containsKey(a.jobId())) {
            remove(a, server);
            // A vanished job removes the application before throwing, so it cannot be accepted
            // later.
            throw new IllegalArgumentException("Job definition is unavailable; application invalidated.");
        }
        jobs.requireOpen(a.jobId());
        Account account = EconomyLedger.get(server).account(a.applicant());
        // A suspended applicant's application stays pending; it is not removed.
        if (account.suspended()) throw new IllegalArgumentException("Applicant is not eligible.");
        if (account.job().equals(a.jobId())) {
            remove(a, server);
            throw new IllegalArgumentException("Applicant already holds this job.");
        }
        // The application is removed only after start returns, so a failure in start leaves it
        // pending.
        jobs.start(a.applicant(), a.jobId());
        remove(a, server);
        FinancialPersistence.save(server);
        return true;
    }

    public void invalidateMissing(MinecraftServer server, Set<String> activeJobs) {
        boolean removed = false;
        // The loop runs over a copy because entries are removed from pending during it. A single
        // changed call covers the whole batch, and none is made when nothing was removed.
        for (Application a : List.copyOf(pending.values())) if (!activeJobs.contains(a.jobId())) {
            pending.remove(a.id());
            Set<String> jobs = byApplicant.get(a.applicant());
            if (jobs != null) {
                jobs.remove(a.jobId());
                if (jobs.isEmpty()) byApplicant.remove(a.applicant());
            }
            removed = true;
        }
        if (removed) changed(server);
    }
}
