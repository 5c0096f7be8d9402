package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Transaction surface for account queries, transfers, and holds. */
public interface EconomyApi {

    /** Returns whether the account exists. */
    boolean exists(EconomicOwner owner);
    /** Returns an account balance, or empty if unavailable. */
    Optional<Balance> balance(EconomicOwner owner);
    /** Returns whether the owner can spend the requested number of cents. */
    boolean canAfford(EconomicOwner owner, long cents);
    /** Moves funds from the payer to the recipient. */
    OperationResult transfer(ServerPlayer actor, EconomicOwner payer, EconomicOwner recipient, long cents, Timing timing, Context context);
    /** Reserves funds against an owner's balance. */
    OperationResult reserve(ServerPlayer actor, EconomicOwner owner, long cents, Context context);
    /** Returns a reservation by reference UUID. */
    Optional<Hold> reservation(UUID holdId);
    /** Captures a reserved amount to an explicit recipient. */
    OperationResult capture(ServerPlayer actor, UUID holdId, EconomicOwner recipient, Timing timing, Context context);
    /** Releases an active reservation. */
    OperationResult release(ServerPlayer actor, UUID holdId, Context context);

    /** Pays a player from the bank. */
    OperationResult bankPayment(ServerPlayer actor, UUID recipient, long cents, Context context);
    /** Debits a player to the bank. */
    OperationResult bankDebit(ServerPlayer actor, UUID payer, long cents, Context context);


    /** Returns the canonical player-account owner. */
    static EconomicOwner player(UUID id) { return EconomicOwner.player(id); }
    /** Returns the canonical company-account owner. */
    static EconomicOwner company(UUID id) { return EconomicOwner.company(id); }
    /** Returns the canonical state-account owner. */
    static EconomicOwner state() { return EconomicOwner.STATE; }

    /** Account balance projection. */
    record Balance(EconomicOwner owner, long posted, long spendable, long pending, long reserved, boolean suspended) {}
    /** Immutable reservation projection. */
    record Hold(UUID reference, EconomicOwner owner, long amount, boolean active) {}
    /** Causality metadata required by every public mutator. */
    record Context(UUID reference, ResourceLocation reason, String description) {
        /** Creates validated metadata; the description must be present, short, and free of '|' and control characters. */
        public Context {
            // Every mutator takes a Context, so both reference and reason are required here rather
            // than at each call.
            Objects.requireNonNull(reference); Objects.requireNonNull(reason);
            // A description is rejected if it is null, longer than 128 characters, or contains '|'
            // or any ISO control character such as a newline. For example, a 129-character string
            // fails, while an empty string passes.
            if (description == null || description.length() > 128 || description.indexOf('|') >= 0 || description.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Invalid description");
        }
    }
    /** Supported settlement times. */
    enum Timing {
        /**
         * Passed to transfer and capture. EconomicReward allows NEXT_PAYDAY only for
         * account-funded rewards.
         */
        IMMEDIATE, NEXT_PAYDAY
    }
}
