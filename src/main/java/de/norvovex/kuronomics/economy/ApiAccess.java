/*
 * Guards and wraps public API calls that change finances. thread, actor and spending are
 * precondition checks that throw when they fail, and each one builds on the one before it. mutate
 * runs an operation on the server thread after FinancialWriter.check, then saves financial data.
 * Exceptions become OperationResult statuses. The operation's boolean return tells a fresh
 * application apart from one that was already applied.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.api.OperationResult;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ApiAccess {
    /**
     * Lets operation code abort with a status of its choosing, which mutate returns together with
     * the message.
     */
    public static final class Failure extends RuntimeException {
        final OperationResult.Status status;
        public Failure(OperationResult.Status status, String message) { super(message); this.status = status; }
    }

    public static void thread(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Kuronomy API requires the server thread");
    }

    public static void actor(MinecraftServer server, ServerPlayer player) {
        thread(server);
        // The identity comparison also rejects a player object that is not the instance the player
        // list currently holds for that UUID, not just a null one or one from another server.
        if (player == null || player.server != server || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            throw new SecurityException("Actor must be the connected server player");
        }
    }

    public static void spending(MinecraftServer server, ServerPlayer actor, EconomicOwner owner) {
        actor(server, actor);
        // A player may always spend from their own player account.
        if (owner.isPlayer() && owner.id().equals(actor.getUUID())) return;
        if (owner.isCompany()) {
            var company = EconomyLedger.get(server).companies().company(owner.id());
            // A company account needs an existing company and the FINANCE capability for the
            // actor. An unknown company falls through to the denial.
            if (company != null && CompanyPermissionService.allowed(company, actor.getUUID(), CompanyPermissionService.Capability.FINANCE)) return;
        }
        throw new SecurityException("Actor cannot spend this account");
    }

    public static OperationResult mutate(MinecraftServer server, BooleanSupplier operation) {
        // This check sits outside the try block, so an off-thread call throws
        // IllegalStateException instead of returning a result.
        thread(server);
        boolean applied;
        try {
            FinancialWriter.check(server);
            applied = operation.getAsBoolean();
        } catch (Failure failure) {
            return new OperationResult(failure.status, failure.getMessage());
        } catch (EconomyService.InsufficientFundsException error) {
            return new OperationResult(OperationResult.Status.INSUFFICIENT_FUNDS, error.getMessage());
        } catch (CompanyPermissionService.PermissionDeniedException error) {
            return new OperationResult(OperationResult.Status.DENIED, error.getMessage());
        } catch (SecurityException error) {
            return new OperationResult(OperationResult.Status.DENIED, error.getMessage());
        } catch (IllegalArgumentException | ArithmeticException | NullPointerException error) {
            // A null exception message falls back to "Invalid operation".
            return new OperationResult(OperationResult.Status.INVALID, Objects.toString(error.getMessage(), "Invalid operation"));
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Public API operation could not complete", error);
            return new OperationResult(OperationResult.Status.STORAGE_UNCERTAIN, "Retry with the same reference; financial completion is uncertain");
        }
        // Saving happens only after the operation returned normally. A failed save still reports
        // uncertainty, because in-memory state may already have changed.
        try { FinancialPersistence.save(server); }
        catch (RuntimeException error) {
            LogUtils.getLogger().error("Public API checkpoint failed", error);
            return new OperationResult(OperationResult.Status.STORAGE_UNCERTAIN, "Retry with the same reference; financial completion is uncertain");
        }
        // true maps to SUCCESS and false to ALREADY_APPLIED, both with an empty message.
        return new OperationResult(applied ? OperationResult.Status.SUCCESS : OperationResult.Status.ALREADY_APPLIED, "");
    }

    private ApiAccess() {}
}
