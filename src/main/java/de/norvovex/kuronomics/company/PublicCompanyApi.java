/*
 * Gives callers read access to the server's company book and three member changes (rank, salary
 * and removal) that all run through one shared guarded path. Every read goes through book(), which
 * calls ApiAccess.thread and then fetches the companies from the server's EconomyLedger. Each
 * change builds a text fingerprint from the company, the actor's UUID, the member and the new
 * value. change() then runs the CompanyService call only if the ledger does not report that
 * reference and fingerprint as already recorded.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.api.CompanyApi;
import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.ApiAccess;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Public facade for company lookups and idempotent member changes. */
public final class PublicCompanyApi implements CompanyApi {

    /**
     * Server whose ledger backs every lookup; it is set at construction and requireNonNull keeps
     * it from being null.
     */
    private final MinecraftServer server;

    public PublicCompanyApi(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        ApiAccess.thread(server);
    }

    /**
     * Fetches the book fresh on each call instead of caching it, after calling ApiAccess.thread.
     */
    private CompanyBook book() {
        ApiAccess.thread(server);
        return EconomyLedger.get(server).companies();
    }

    @Override
    public Optional<Company> find(UUID id) {
        return Optional.ofNullable(book().company(Objects.requireNonNull(id)));
    }

    @Override
    public Optional<Company> find(String name) {
        return Optional.ofNullable(book().named(name));
    }

    @Override
    public Set<UUID> memberships(UUID player) {
        // Set.copyOf gives an unmodifiable copy, so later changes to the book do not show through
        // the returned set.
        return Set.copyOf(book().memberships(player));
    }

    @Override
    public boolean hasPermission(UUID player, UUID company, Permission permission) {
        // Maps the API permission to the capability constant with the same name, and valueOf
        // throws IllegalArgumentException if there is none. An unknown company yields false.
        var capability = CompanyPermissionService.Capability.valueOf(Objects.requireNonNull(permission).name());
        return find(company).filter(c -> CompanyPermissionService.allowed(c, player, capability)).isPresent();
    }

    /** Runs the work once per reference and fingerprint; a repeated call returns without changes. */
    private OperationResult change(ServerPlayer actor, UUID company, EconomyApi.Context context,
                                   String fingerprint, Consumer<ActionContext> work) {
        return ApiAccess.mutate(server, () -> {
            ApiAccess.actor(server, actor);
            var ledger = EconomyLedger.get(server);
            // A repeat gives false without running the work, and a first run gives true; either
            // value is handed to ApiAccess.mutate.
            if (ledger.transactionRecorded(context.reference(), fingerprint)) return false;
            // The action is attributed to the acting player and charged to the company as economic
            // owner, under the caller's reference.
            work.accept(new ActionContext(actor.getUUID(), EconomicOwner.company(company), context.reference()));
            return true;
        });
    }

    @Override
    public OperationResult rank(ServerPlayer actor, UUID company, UUID member, Company.Rank rank,
                                EconomyApi.Context context) {
        ApiAccess.thread(server);
        // A promotion yields a fingerprint such as COMPANY_RANK|company|actor|member|RANK, so the
        // same reference reused with another rank is not taken as a repeat. A null actor is
        // written as the text null.
        return change(actor, company, context, "COMPANY_RANK|" + company + "|"
                        + String.valueOf(actor == null ? null : actor.getUUID()) + "|" + member + "|" + rank,
                c -> CompanyService.get(server).rank(c, member, rank));
    }

    @Override
    public OperationResult salary(ServerPlayer actor, UUID company, UUID member, long cents,
                                  EconomyApi.Context context) {
        return change(actor, company, context, "COMPANY_SALARY|" + company + "|"
                        + String.valueOf(actor == null ? null : actor.getUUID()) + "|" + member + "|" + cents,
                c -> CompanyService.get(server).salary(c, member, cents));
    }

    @Override
    public OperationResult remove(ServerPlayer actor, UUID company, UUID member, EconomyApi.Context context) {
        // True when the actor removes themselves; the flag is passed on to CompanyService.remove
        // and also appears in the fingerprint.
        boolean leaving = actor != null && actor.getUUID().equals(member);
        return change(actor, company, context, "COMPANY_REMOVE|" + company + "|"
                        + String.valueOf(actor == null ? null : actor.getUUID()) + "|" + member + "|" + leaving,
                c -> CompanyService.get(server).remove(c, member, leaving));
    }
}
