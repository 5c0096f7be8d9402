/*
 * Reads a player's personal contracts and the company contracts touching an owner, and creates or
 * cancels company contracts. Reads go through ledger(), which calls ApiAccess.thread before
 * fetching the server's EconomyLedger. Both writes run inside ApiAccess.mutate and call
 * ApiAccess.spending for the actor and the owner who pays or takes part. They then return false
 * for a repeat, or true after CompanyService has done the work.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.ApiAccess;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Unified read and issuing boundary for both recurring contract systems. */
public final class PublicContractApi implements ContractApi {

    private final MinecraftServer server;

    public PublicContractApi(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        ApiAccess.thread(server);
    }

    private EconomyLedger ledger() {
        ApiAccess.thread(server);
        return EconomyLedger.get(server);
    }

    @Override
    public List<PersonalContract> personalOutgoing(UUID player) {
        // Each contract is turned so that payer and recipient show the real direction of money,
        // and non-bank contracts keep payer to receiver. For a bank contract of 500 the state pays
        // the player 500, and for -500 the player pays the state 500. An amount of 0 shows the
        // player paying the state 0.
        return ledger().contracts(player).stream().map(c -> {
            EconomicOwner owner = EconomicOwner.player(c.payer());
            if (!c.bank()) {
                return new PersonalContract(owner, EconomicOwner.player(c.receiver()), c.amount(), c.name());
            }
            // Bank contracts: a positive amount flows from the state to the player, a negative one the other way.
            return new PersonalContract(c.amount() > 0 ? EconomicOwner.STATE : owner,
                    c.amount() > 0 ? owner : EconomicOwner.STATE,
                    Math.abs(c.amount()), c.name());
        }).toList();
    }

    @Override
    public List<CompanyContract> companyContracts(EconomicOwner participant) {
        // toList returns an unmodifiable list built from the book's involving stream.
        return ledger().companies().involving(participant).toList();
    }

    @Override
    public OperationResult createCompanyContract(ServerPlayer actor, EconomicOwner payer,
                                                 EconomicOwner recipient, String name, long cents,
                                                 EconomyApi.Context context) {
        return ApiAccess.mutate(server, () -> {
            ApiAccess.spending(server, actor, payer);
            // Company contracts are looked up by the reference, so a reference can back at most
            // one contract.
            var existing = ledger().companies().contracts().get(context.reference());
            if (existing != null) {
                // A request counts as a repeat only if payer, recipient, amount, creator and the
                // name after CompanyContract.displayName all match. Any other difference under the
                // same reference throws.
                if (existing.payer().equals(payer) && existing.recipient().equals(recipient) &&
                        existing.amount() == cents && existing.name().equals(CompanyContract.displayName(name)) &&
                        existing.createdBy().equals(actor.getUUID())) return false;
                throw new IllegalArgumentException("Reference already used for a different contract");
            }
            // This runs after the contract lookup, so a repeat of an identical contract returns
            // false before this test can throw.
            if (ledger().hasTransaction(context.reference())) {
                throw new IllegalArgumentException("Reference already consumed");
            }
            // The new contract's action is attributed to the actor and charged to the payer.
            CompanyService.get(server).contract(new ActionContext(actor.getUUID(), payer, context.reference()),
                    payer, recipient, name, cents);
            return true;
        });
    }

    @Override
    public OperationResult cancelCompanyContract(ServerPlayer actor, EconomicOwner participant, UUID contract,
                                                 EconomyApi.Context context) {
        return ApiAccess.mutate(server, () -> {
            ApiAccess.spending(server, actor, participant);
            // The fingerprint holds the contract id and the actor but not the participant. A
            // second cancel of the same contract by the same actor under the same reference
            // therefore returns false.
            if (ledger().transactionRecorded(context.reference(),
                    "company-contract-cancel|" + contract + "|" + actor.getUUID())) return false;
            CompanyService.get(server).cancel(new ActionContext(actor.getUUID(), participant, context.reference()),
                    participant, contract);
            return true;
        });
    }
}
