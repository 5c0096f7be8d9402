/*
 * Spreads history pruning across ticks by pruning exactly one of six stores per tick, chosen by
 * the tick count modulo 6. Each prune uses the configured entry maximum, the maximum age in
 * milliseconds and the current wall-clock time. The real-estate market store also receives the
 * lock store's operation references.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.auction.AuctionHouseStore;
import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.data.CashTransactionStore;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PlayerShopTransactionStore;
import de.norvovex.kuronomics.estate.PropertyLockStore;
import de.norvovex.kuronomics.estate.market.RealEstateMarketStore;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.servershop.ServerShopStore;

import net.minecraft.server.MinecraftServer;

public final class FinancialMaintenance {
    public static void tick(MinecraftServer server) {
        int index = server.getTickCount();
        EconomyConfig config = EconomyEvents.config();
        int maximum = config.historyMaximum();
        long age = config.historyAgeMillis();
        long now = System.currentTimeMillis();
        // floorMod keeps the result between 0 and 5 even for a negative count. Example: tick 13
        // gives 1, which prunes cash transactions; each store is pruned once every six ticks.
        switch (Math.floorMod(index, 6)) {
            case 0 -> EconomyLedger.get(server).pruneHistory(maximum, age, now);
            case 1 -> CashTransactionStore.get(server).pruneHistory(maximum, age, now);
            case 2 -> PlayerShopTransactionStore.get(server).pruneHistory(maximum, age, now);
            case 3 -> ServerShopStore.get(server).pruneHistory(maximum, age, now);
            case 4 -> AuctionHouseStore.get(server).pruneHistory(maximum, age, now);
            // Handles the remaining value, 5.
            default -> RealEstateMarketStore.get(server).pruneHistory(maximum, age, now,
                    PropertyLockStore.get(server).operationReferences());
        }
    }

    private FinancialMaintenance() {}
}
