/*
 * Writes dirty mod saved data straight from the overworld's saved-data cache. submit queues the
 * economy ledger file first, then every other dirty entry whose key starts with "kuronomics_"
 * except PlacedWorkBlocks, and returns the writer's completion future for the data directory. save
 * blocks on that future, runs the writer check again, then has the ledger dispatch its durable
 * events.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.mixin.SavedDataAccess;
import de.norvovex.kuronomics.jobs.PlacedWorkBlocks;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class FinancialPersistence {
    public static void save(MinecraftServer server) {
        // join blocks the server thread until the queued writes finish; a failed future surfaces
        // here as a CompletionException.
        submit(server).join();
        FinancialWriter.check(server);
        EconomyLedger.get(server).dispatchDurableEvents();
    }

    public static CompletableFuture<Void> submit(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Financial save off server thread");
        }
        FinancialWriter.check(server);
        Path dataDirectory = server.getWorldPath(LevelResource.ROOT).resolve("data");
        Map<String, SavedData> saved = ((SavedDataAccess) server.overworld().getDataStorage()).kuronomy$cachedData();
        // The economy ledger is written before all other dirty mod data.
        SavedData ledger = saved.get("kuronomics_economy");
        if (ledger != null && ledger.isDirty()) {
            ledger.save(dataDirectory.resolve("kuronomics_economy.dat").toFile(), server.registryAccess());
        }
        // "kuronomics_economy" also matches the prefix, so the ledger is saved again in this loop
        // only if it is still dirty after the first save.
        saved.forEach((key, data) -> {
            if (data != null && data.isDirty() && key.startsWith("kuronomics_")
                    && !(data instanceof PlacedWorkBlocks)) {
                data.save(dataDirectory.resolve(key + ".dat").toFile(), server.registryAccess());
            }
        });
        // The returned future belongs to the writes queued by the saves above.
        return FinancialWriter.completion(dataDirectory);
    }

    private FinancialPersistence() {}
}
