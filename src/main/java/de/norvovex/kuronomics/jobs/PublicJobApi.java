/*
 * Answers other mods' questions about jobs from the server's JobService registry and the
 * EconomyLedger, mapping internal jobs to the API's Job and Employment records. Every query goes
 * through jobs(), which calls ApiAccess.thread before reaching the service, and canWork also calls
 * ApiAccess.actor with the acting player. Nothing here writes to the ledger or the registry.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.api.JobApi;
import de.norvovex.kuronomics.economy.ApiAccess;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.integration.PropertyIntegrations;
import de.norvovex.kuronomics.integration.RegionProtectionService;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** Read-only job answers for other mods, taken from the published registry and the ledger. */
public final class PublicJobApi implements JobApi {
    private final MinecraftServer server;

    public PublicJobApi(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        ApiAccess.thread(server);
    }

    private JobService jobs() {
        ApiAccess.thread(server);
        return JobService.get(server);
    }

    /**
     * The mode enum is exposed only by its constant name and the authority only by whether the job
     * is appointed, so the API records hold no internal types.
     */
    private static Job project(JobRegistry.Job job) {
        return new Job(job.id(), job.name(), job.mode().name(), job.base(), job.max(), job.gainCap(), job.slots(),
                job.authority().appointed());
    }

    @Override
    public Collection<Job> registered() {
        // Registry order, as /jobs list shows it.
        return jobs().registry().jobs().values().stream().map(PublicJobApi::project).toList();
    }

    @Override
    public Optional<Job> find(String id) {
        return Optional.ofNullable(jobs().registry().jobs().get(id)).map(PublicJobApi::project);
    }

    @Override
    public Optional<Employment> employment(UUID player) {
        JobService service = jobs();
        // The ledger's employment lookup may return null, which the next line treats the same as a
        // suspension.
        Account account = EconomyLedger.get(server).employment(player);
        // Like JobService.employment: no account, a suspension or a job missing from the registry
        // (unemployed included) means no employment.
        JobRegistry.Job job = account == null || account.suspended() ? null : service.registry().jobs().get(account.job());
        if (job == null) return Optional.empty();
        return Optional.of(new Employment(project(job), account.jobEarnings(), job.salary(account), account.taskEarnings()));
    }

    /**
     * The conditions JobService.start checks, answered without throwing: unemployed, an open
     * (not appointed) job, no unsettled earnings, no return lock for this PayDay, a free slot.
     */
    @Override
    public boolean canStart(UUID player, String jobId) {
        JobService service = jobs();
        Account account = EconomyLedger.get(server).account(player);
        JobRegistry.Job job = service.registry().jobs().get(jobId);
        // The return lock is a task-earnings key built from the current PayDay sequence and the
        // job id: sequence 7 and job miner give kuronomics:appointed-pay:7:miner, so once the
        // sequence moves on the old key no longer matches. The slot test is strict: a job with 3
        // slots takes another player only while occupancy is 2 or less.
        return account.job().equals("unemployed") && job != null && !job.authority().appointed()
                && account.jobEarnings() == 0
                && !account.taskEarnings().containsKey("kuronomics:appointed-pay:" + account.paydaySequence() + ":" + jobId)
                && service.occupancy(jobId) < job.slots();
    }

    @Override
    public boolean canWork(ServerPlayer player, BlockPos position, WorkCapability capability, EntityType<?> entityType) {
        ApiAccess.actor(server, player);
        // The two enums list the same constants in different orders, so they are matched by name.
        var action = RegionProtectionService.Capability.valueOf(capability.name());
        // The callback tells workAccess whether a zone's region, under its binding, contains the
        // position, as the property integrations answer it for the player's level.
        return jobs().workAccess(player, position, action, entityType, zone -> PropertyIntegrations.get()
                .containsRegion(player.serverLevel(), zone.region(), zone.binding(), position));
    }
}
