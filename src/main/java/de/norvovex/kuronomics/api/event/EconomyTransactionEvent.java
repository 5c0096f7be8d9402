/*
 * Describes one money movement for bus listeners. It records who acted, the payer and recipient as
 * economic owners, the amount in cents, and the timing and context values from EconomyApi. The
 * constructor keeps every value as given and checks neither sign nor null, so listeners see
 * exactly what the caller passed.
 */
package de.norvovex.kuronomics.api.event;

import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class EconomyTransactionEvent extends Event {
    private final UUID actor;
    private final EconomicOwner payer;
    private final EconomicOwner recipient;
    private final long cents;
    private final EconomyApi.Timing timing;
    private final EconomyApi.Context context;

    public EconomyTransactionEvent(
            UUID actor,
            EconomicOwner payer,
            EconomicOwner recipient,
            long cents,
            EconomyApi.Timing timing,
            EconomyApi.Context context
    ) {
        this.actor = actor;
        this.payer = payer;
        this.recipient = recipient;
        this.cents = cents;
        this.timing = timing;
        this.context = context;
    }

    public UUID actor() { return actor; }
    public EconomicOwner payer() { return payer; }
    public EconomicOwner recipient() { return recipient; }
    public long cents() { return cents; }
    public EconomyApi.Timing timing() { return timing; }
    public EconomyApi.Context context() { return context; }
}
