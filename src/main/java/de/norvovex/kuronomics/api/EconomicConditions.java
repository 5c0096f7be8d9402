/*
 * Builds reusable player predicates over the economy, company, job and estate services. Each
 * factory checks its arguments once when called and returns a lambda. The lambda fetches the
 * service from the tested player's server on every test, so a predicate holds no economic state
 * and reflects current data each time it runs.
 */
package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** Stateless economic predicates. */
public final class EconomicConditions {

    public static Predicate<ServerPlayer> accountExists(EconomicOwner owner) {
        Objects.requireNonNull(owner);
        return player -> KuronomyApi.economy(player.server).exists(owner);
    }

    public static Predicate<ServerPlayer> funds(long cents) {
        // A null owner means the tested player's own account, resolved at test time.
        return funds(null, cents);
    }

    public static Predicate<ServerPlayer> funds(EconomicOwner explicitOwner, long cents) {
        // Bad amounts fail when the predicate is built; funds(0) throws at once instead of later
        // returning false.
        if (cents <= 0) throw new IllegalArgumentException("Condition amount must be positive cents");
        return player -> KuronomyApi.economy(player.server)
                .canAfford(explicitOwner == null ? EconomyApi.player(player.getUUID()) : explicitOwner, cents);
    }

    public static Predicate<ServerPlayer> companyPermission(UUID company, CompanyApi.Permission permission) {
        Objects.requireNonNull(company); Objects.requireNonNull(permission);
        return player -> KuronomyApi.companies(player.server).hasPermission(player.getUUID(), company, permission);
    }

    public static Predicate<ServerPlayer> companyRank(UUID company, Company.Rank rank, boolean atLeast) {
        Objects.requireNonNull(company); Objects.requireNonNull(rank);
        return player -> {
            var api = KuronomyApi.companies(player.server);
            // Membership is checked first, so a non-member returns false before the company and
            // member lookups below run.
            if (!api.hasPermission(player.getUUID(), company, CompanyApi.Permission.MEMBER)) return false;
            var actual = api.find(company).orElseThrow().members().get(player.getUUID()).rank();
            // Enum compareTo follows declaration order, so with atLeast any rank declared at or
            // after rank passes; otherwise only an exact match does.
            return atLeast ? actual.compareTo(rank) >= 0 : actual == rank;
        };
    }

    public static Predicate<ServerPlayer> job(String job) {
        Objects.requireNonNull(job);
        // Without employment the Optional is empty and the test is false; otherwise the job id
        // must equal job exactly.
        return player -> KuronomyApi.jobs(player.server).employment(player.getUUID())
                .filter(e -> e.job().id().equals(job)).isPresent();
    }

    public static Predicate<ServerPlayer> eligibleForJob(String job) {
        Objects.requireNonNull(job);
        return player -> KuronomyApi.jobs(player.server).canStart(player.getUUID(), job);
    }

    public static Predicate<ServerPlayer> workCapability(BlockPos position, JobApi.WorkCapability capability, EntityType<?> entityType) {
        // Copied to an immutable position so later changes to a mutable position passed in cannot
        // move the checked block.
        BlockPos immutable = Objects.requireNonNull(position).immutable();
        Objects.requireNonNull(capability);
        // If the job service keeps JobApi's default canWork, testing this predicate throws
        // UnsupportedOperationException instead of returning false.
        return player -> KuronomyApi.jobs(player.server).canWork(player, immutable, capability, entityType);
    }

    public static Predicate<ServerPlayer> ownsProperty(String propertyId, EconomicOwner owner) {
        Objects.requireNonNull(propertyId);
        // Unlike propertyId, owner may be null, and then the tested player's own account is
        // checked.
        return player -> KuronomyApi.estates(player.server).owns(owner == null ? EconomyApi.player(player.getUUID()) : owner, propertyId);
    }

    public static Predicate<ServerPlayer> managesProperty(String propertyId) {
        Objects.requireNonNull(propertyId);
        return player -> {
            // A SecurityException from the estate service becomes a plain denial instead of
            // escaping the predicate.
            try { return KuronomyApi.estates(player.server).canManage(player, propertyId); }
            catch (SecurityException invalidTransactionActor) { return false; }
        };
    }

    private EconomicConditions() {}
}
