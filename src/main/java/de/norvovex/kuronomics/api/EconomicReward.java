/*
 * Describes a positive payment to a player and carries it out. The compact constructor lets a
 * treasury reward come only from the state owner with immediate timing, and requires an account
 * reward to name a payer other than the state. The two factories build each form. apply sends
 * treasury rewards through a bank payment and account rewards through a transfer into the
 * recipient's player account.
 */
package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Validated reward paid from an account or the treasury. */
public record EconomicReward(Funding funding, EconomicOwner payer, long cents, EconomyApi.Timing timing) {
    /** Explicit funding source. */
    public enum Funding {
        ACCOUNT, TREASURY
    }

    /** Creates a validated reward. */
    public EconomicReward {
        Objects.requireNonNull(funding); Objects.requireNonNull(payer); Objects.requireNonNull(timing);
        if (cents <= 0) throw new IllegalArgumentException("Reward must be positive integer cents");
        // Example: TREASURY with STATE and NEXT_PAYDAY throws, TREASURY with a player payer
        // throws, and ACCOUNT with STATE throws.
        if ((funding == Funding.TREASURY && (!payer.equals(EconomicOwner.STATE) || timing != EconomyApi.Timing.IMMEDIATE))
                || (funding == Funding.ACCOUNT && payer.equals(EconomicOwner.STATE)))
            throw new IllegalArgumentException("Treasury funding must be explicit and immediate");
    }

    /** Creates an account-funded reward. */
    public static EconomicReward funded(EconomicOwner payer, long cents, EconomyApi.Timing timing) { return new EconomicReward(Funding.ACCOUNT, payer, cents, timing); }
    /** Creates an explicit server-treasury reward. */
    public static EconomicReward treasury(long cents) { return new EconomicReward(Funding.TREASURY, EconomicOwner.STATE, cents, EconomyApi.Timing.IMMEDIATE); }

    /** Pays the reward to the recipient player. */
    public OperationResult apply(ServerPlayer actor, UUID recipient, EconomyApi.Context context) {
        var economy = KuronomyApi.economy(actor.server);
        // The treasury branch ignores payer and timing; the constructor already pins them to STATE
        // and IMMEDIATE.
        return funding == Funding.TREASURY
                ? economy.bankPayment(actor, recipient, cents, context)
                : economy.transfer(actor, payer, EconomyApi.player(recipient), cents, timing, context);
    }
}
