/*
 * Gives external callers access to the economy, checking each request against server state before
 * passing it to EconomyService or CentralBank. Every mutating call runs inside ApiAccess.mutate.
 * It first checks the actor's authority over the paying account, then that the accounts exist,
 * then the amount. Holds are addressed by the caller's API reference, which holdId turns into the
 * ledger's reservation id, so reserve, reservation, capture and release agree on one hold per
 * reference. Ledger access goes through ledger(), which checks the server thread on each call.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.bank.CentralBank;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.Reservation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-validated implementation of the public economy API. */
public final class PublicEconomyApi implements EconomyApi {
    private final MinecraftServer server;

    public PublicEconomyApi(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        // Construction is also limited to the server thread.
        ApiAccess.thread(server);
    }

    private EconomyLedger ledger() {
        ApiAccess.thread(server);
        return EconomyLedger.get(server);
    }

    @Override public boolean exists(EconomicOwner owner) {
        EconomyLedger ledger = ledger();
        // A player exists once the ledger has their account and a company once it is registered;
        // the state account always exists.
        return switch (Objects.requireNonNull(owner).type()) {
            case PLAYER -> ledger.contains(owner.id());
            case COMPANY -> ledger.companies().company(owner.id()) != null;
            case STATE -> true;
        };
    }

    @Override public Optional<Balance> balance(EconomicOwner owner) {
        if (!exists(owner)) return Optional.empty();
        EconomyLedger ledger = ledger();
        Account account = ledger.account(owner);
        // The spendable figure comes from the ledger's spending capacity rather than the raw
        // balance, and reservations are reported separately.
        return Optional.of(new Balance(owner, account.balance(), ledger.spendingCapacity(owner),
                account.pendingIncome(), ledger.reserved(owner), account.suspended()));
    }

    @Override public boolean canAfford(EconomicOwner owner, long cents) {
        ApiAccess.thread(server);
        // Requires a positive amount, an unsuspended account whose spendable amount covers it, and
        // ACTIVE status for companies. The company lookup cannot be null here, because a present
        // balance means the company exists.
        return cents > 0 && balance(owner).filter(value -> !value.suspended()
                && value.spendable() >= cents).isPresent() && (!owner.isCompany()
                || ledger().companies().company(owner.id()).status() == Company.Status.ACTIVE);
    }

    private void accounts(EconomicOwner first, EconomicOwner second) {
        // Fails with NOT_FOUND when either side is missing; passing the same owner twice checks a
        // single account, as reserve does.
        if (!exists(first) || !exists(second)) throw new ApiAccess.Failure(
                OperationResult.Status.NOT_FOUND, "Account does not exist");
    }

    @Override public OperationResult transfer(ServerPlayer actor, EconomicOwner payer,
            EconomicOwner recipient, long cents, Timing timing, Context context) {
        return ApiAccess.mutate(server, () -> {
            ApiAccess.spending(server, actor, payer);
            accounts(payer, recipient);
            Money.positive(cents);
            Objects.requireNonNull(timing);
            Objects.requireNonNull(context);
            EconomyService economy = new EconomyService(ledger());
            // Deferred payment to the state is refused because the state has no pending-income
            // buffer.
            if (timing == Timing.NEXT_PAYDAY && recipient.equals(EconomicOwner.STATE))
                throw new IllegalArgumentException("State has no PayDay income buffer");
            return economy.transfer(payer, recipient, cents, timing == Timing.NEXT_PAYDAY,
                    new ActionContext(actor.getUUID(), payer, context.reference()),
                    context.reason().toString(), context.description(), true);
        });
    }

    /** Derives a stable internal hold id from the API reference. */
    private UUID holdId(UUID apiReference) {
        // The same API reference always yields the same hold id, so a hold can later be found from
        // the caller's reference alone.
        return EconomyService.stableReference("public-api-hold", Objects
                .requireNonNull(apiReference).toString());
    }

    @Override public OperationResult reserve(ServerPlayer actor, EconomicOwner payer,
            long cents, Context context) {
        return ApiAccess.mutate(server, () -> {
            ApiAccess.spending(server, actor, payer);
            accounts(payer, payer);
            Money.positive(cents);
            return new EconomyService(ledger()).reserveAuthorized(payer, cents, holdId(
                    context.reference()), new ActionContext(actor.getUUID(), payer,
                    context.reference()), context.reason().toString(), context.description());
        });
    }

    @Override public Optional<Hold> reservation(UUID apiReference) {
        // Reports the hold under the caller's reference, not under the internal id.
        return Optional.ofNullable(ledger().reservation(holdId(apiReference))).map(value ->
                new Hold(apiReference, value.economicOwner(), value.amount(), value.active()));
    }

    @Override public OperationResult capture(ServerPlayer actor, UUID apiReference,
            EconomicOwner recipient, Timing timing, Context context) {
        ApiAccess.thread(server);
        // The hold is looked up before the mutation, so an unknown reference returns NOT_FOUND
        // directly. The amount captured is the hold's own, since capture takes no amount.
        Reservation hold = ledger().reservation(holdId(apiReference));
        if (hold == null) return new OperationResult(OperationResult.Status.NOT_FOUND, "Unknown API hold");
        return ApiAccess.mutate(server, () -> {
            ApiAccess.spending(server, actor, hold.economicOwner());
            accounts(hold.economicOwner(), recipient);
            Objects.requireNonNull(timing);
            return new EconomyService(ledger()).captureReserved(hold.economicOwner(),
                    hold.reference(), recipient, timing == Timing.NEXT_PAYDAY,
                    new ActionContext(actor.getUUID(), hold.economicOwner(), context.reference()),
                    context.reason().toString(), context.description());
        });
    }

    @Override public OperationResult release(ServerPlayer actor, UUID apiReference,
            Context context) {
        return ApiAccess.mutate(server, () -> {
            Reservation hold = ledger().reservation(holdId(apiReference));
            // Here an unknown hold is raised as a Failure inside the mutation, unlike capture,
            // which returns its result before calling mutate.
            if (hold == null) throw new ApiAccess.Failure(OperationResult.Status.NOT_FOUND, "Unknown API hold");
            ApiAccess.spending(server, actor, hold.economicOwner());
            return new EconomyService(ledger()).releaseAuthorized(hold.economicOwner(),
                    hold.reference(), new ActionContext(actor.getUUID(), hold.economicOwner(),
                    context.reference()), context.reason().toString(), context.description());
        });
    }

    @Override public OperationResult bankPayment(ServerPlayer actor, UUID player, long cents,
            Context context) {
        return bank(actor, player, cents, context, CentralBank.Kind.PAY);
    }

    @Override public OperationResult bankDebit(ServerPlayer actor, UUID player, long cents,
            Context context) {
        return bank(actor, player, cents, context, CentralBank.Kind.DEBIT);
    }

    /**
     * Both bank calls share this path and differ only in the CentralBank kind. The actor is
     * checked with ApiAccess.actor rather than for spending authority over the target player.
     */
    private OperationResult bank(ServerPlayer actor, UUID player, long cents, Context context,
            CentralBank.Kind kind) {
        EconomicOwner account = EconomicOwner.player(player);
        return ApiAccess.mutate(server, () -> {
            ApiAccess.actor(server, actor);
            return CentralBank.execute(actor, kind, account, cents, 0, null,
                    context.reference());
        });
    }
}
