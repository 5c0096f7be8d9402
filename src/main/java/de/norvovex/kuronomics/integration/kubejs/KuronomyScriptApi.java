/*
 * Script-facing facade that converts KubeJS string arguments into UUIDs, long cent amounts and
 * resource locations, then delegates to KuronomyApi. Amounts go in and balances come out as
 * decimal strings, so cent values beyond JavaScript's exact-integer range keep full precision.
 * Calls that reach a server-scoped API first pass server(), which needs a running server and the
 * server thread. Mutating economy calls also go through operation, which returns an INVALID result
 * for bad arguments instead of throwing into the script. Lookups answer null, or "" for ranks,
 * when nothing is found.
 */
package de.norvovex.kuronomics.integration.kubejs;

import de.norvovex.kuronomics.api.CompanyApi;
import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.JobApi;
import de.norvovex.kuronomics.api.JobTaskApi;
import de.norvovex.kuronomics.api.JobTaskType;
import de.norvovex.kuronomics.api.KuronomyApi;
import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class KuronomyScriptApi {
    private MinecraftServer server() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Both cases are rejected: no running server, and a call from a thread other than the
        // server's.
        if (server == null || !server.isSameThread()) throw new IllegalStateException("Kuronomy script operations require the running server thread");
        return server;
    }

    /**
     * These three builders need no server. A malformed uuid throws IllegalArgumentException
     * straight to the script, because the call is not inside operation.
     */
    public EconomicOwner player(String uuid) { return EconomyApi.player(UUID.fromString(uuid)); }
    public EconomicOwner company(String uuid) { return EconomyApi.company(UUID.fromString(uuid)); }
    public EconomicOwner state() { return EconomyApi.state(); }
    public Map<String, Object> balance(EconomicOwner owner) {
        // A present balance yields exists true and every amount as a decimal string; for example,
        // posted 150 becomes "150". A missing account yields only exists false, so scripts must
        // check exists before reading amounts.
        return KuronomyApi.economy(server()).balance(owner).map(b -> Map.<String, Object>of(
                "exists", true, "postedCents", Long.toString(b.posted()), "spendableCents", Long.toString(b.spendable()),
                "pendingCents", Long.toString(b.pending()), "reservedCents", Long.toString(b.reserved()),
                "suspended", b.suspended())).orElseGet(() -> Map.of("exists", false));
    }
    public Map<String, Object> playerBalance(String uuid) { return balance(player(uuid)); }
    public Map<String, Object> companyBalance(String uuid) { return balance(company(uuid)); }
    public Company companyByName(String name) { return KuronomyApi.companies(server()).find(name).orElse(null); }
    public boolean companyPermission(String player, String company, String permission) {
        // The permission text must match an enum constant name exactly; any other text throws
        // IllegalArgumentException to the script.
        return KuronomyApi.companies(server()).hasPermission(UUID.fromString(player), UUID.fromString(company), CompanyApi.Permission.valueOf(permission));
    }
    public String companyRank(String player, String company) {
        // Returns "" for an unknown company and also for a non-member: members().get returns null,
        // and Optional.map turns that into empty.
        return KuronomyApi.companies(server()).find(UUID.fromString(company))
                .map(c -> c.members().get(UUID.fromString(player))).map(m -> m.rank().name()).orElse("");
    }
    public JobApi.Employment job(String player) { return KuronomyApi.jobs(server()).employment(UUID.fromString(player)).orElse(null); }
    public boolean canStartJob(String player, String job) { return KuronomyApi.jobs(server()).canStart(UUID.fromString(player), job); }
    /**
     * The amount is in whole cents. "12.50" throws NumberFormatException here, uncaught, because
     * this query is not wrapped in operation.
     */
    public boolean hasFunds(EconomicOwner owner, String amount) { return KuronomyApi.economy(server()).canAfford(owner, Long.parseLong(amount)); }

    private EconomyApi.Context context(String causality, String reason) {
        // Every context is tagged "KubeJS" as its source. causality must be a UUID string and
        // reason a namespaced id such as "kuronomics:kubejs_bank_payment".
        return new EconomyApi.Context(UUID.fromString(causality), ResourceLocation.parse(reason), "KubeJS");
    }

    private OperationResult operation(Supplier<OperationResult> action) {
        // The server check runs before the try, so a thread violation still throws
        // IllegalStateException. Malformed UUIDs and amounts inside the action
        // (NumberFormatException is an IllegalArgumentException) become INVALID, with "Invalid
        // argument" when the exception has no message.
        server();
        try { return action.get(); } catch (IllegalArgumentException invalid) { return new OperationResult(OperationResult.Status.INVALID, Objects.toString(invalid.getMessage(), "Invalid argument")); }
    }
    public OperationResult transfer(ServerPlayer actor, EconomicOwner payer, EconomicOwner payee, String amount, boolean deferred, String causality, String reason) {
        // deferred true books the transfer at NEXT_PAYDAY; false books it IMMEDIATE.
        return operation(() -> KuronomyApi.economy(server()).transfer(
                actor, payer, payee, Long.parseLong(amount), deferred ? EconomyApi.Timing.NEXT_PAYDAY : EconomyApi.Timing.IMMEDIATE,
                context(causality, reason)));
    }
    public OperationResult bankPayment(ServerPlayer admin, String player, String amount, String causality) {
        // The reason is fixed, so scripts cannot choose it for bank payments or debits.
        return operation(() -> KuronomyApi.economy(server()).bankPayment(admin, UUID.fromString(player), Long.parseLong(amount),
                context(causality, "kuronomics:kubejs_bank_payment")));
    }
    public OperationResult bankDebit(ServerPlayer admin, String player, String amount, String causality) {
        return operation(() -> KuronomyApi.economy(server()).bankDebit(admin, UUID.fromString(player), Long.parseLong(amount),
                context(causality, "kuronomics:kubejs_bank_debit")));
    }
    public OperationResult reserve(ServerPlayer actor, EconomicOwner payer, String amount, String causality, String reason) {
        // The returned result is expected to identify the hold, which can then be read with
        // reservation and finished with capture or release.
        return operation(() -> KuronomyApi.economy(server()).reserve(actor, payer, Long.parseLong(amount), context(causality, reason)));
    }
    /**
     * Returns null when no hold exists for the id; a malformed id throws IllegalArgumentException
     * directly.
     */
    public EconomyApi.Hold reservation(String reservation) { return KuronomyApi.economy(server()).reservation(UUID.fromString(reservation)).orElse(null); }
    public OperationResult capture(ServerPlayer actor, String reservation, EconomicOwner payee, boolean deferred, String causality, String reason) {
        return operation(() -> KuronomyApi.economy(server()).capture(actor, UUID.fromString(reservation), payee,
                deferred ? EconomyApi.Timing.NEXT_PAYDAY : EconomyApi.Timing.IMMEDIATE, context(causality, reason)));
    }
    public OperationResult release(ServerPlayer actor, String reservation, String causality, String reason) {
        return operation(() -> KuronomyApi.economy(server()).release(actor, UUID.fromString(reservation), context(causality, reason)));
    }

    /** Submits a job task trigger for the given task type and occurrence. */
    public JobTaskApi.Completion submitTask(String type, String occurrence, ServerPlayer player, BlockPos position, Object validatedAction, int quantity) {
        // Enforces the server thread even though jobTasks() takes no server. Malformed type or
        // occurrence strings throw directly, because this call is not wrapped in operation.
        server();
        return KuronomyApi.jobTasks().submit(ResourceLocation.parse(type), UUID.fromString(occurrence),
                new JobTaskType.Trigger<>(player, position, validatedAction, quantity));
    }

    /** Hands the action to Kuronomy's deferral on the running server. */
    public void defer(Runnable action) { KuronomyApi.defer(server(), action); }
}
