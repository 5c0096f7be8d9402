/*
 * Holds one audit entry for a company money movement: who acted, on whose behalf, who paid, who
 * received, the category, the amount and the asset. The actor may be null. of fills in the
 * operation, actor and owner from an ActionContext and stamps the current wall-clock time.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.UUID;

public record CompanyAudit(
        UUID operation, long time, UUID actor, EconomicOwner owner, EconomicOwner payer,
        EconomicOwner recipient, String category, long amount, String asset
) {
    public CompanyAudit {
        Objects.requireNonNull(operation); Objects.requireNonNull(owner); Objects.requireNonNull(payer);
        Objects.requireNonNull(recipient); Objects.requireNonNull(category); Objects.requireNonNull(asset);
        if (time < 0 || amount < 0) throw new IllegalArgumentException("Invalid audit entry");
    }

    public static CompanyAudit of(ActionContext context, EconomicOwner payer, EconomicOwner recipient,
                                  String category, long amount, String asset) {
        return new CompanyAudit(
                context.operation(), System.currentTimeMillis(), context.actor(), context.owner(),
                payer, recipient, category, amount, asset);
    }
}
