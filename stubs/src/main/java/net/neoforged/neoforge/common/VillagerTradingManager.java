// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

/** As data packs load: a VillagerTradesEvent per profession (levels 1 to 5), the lists kept in VillagerTrades.TRADES. */
public final class VillagerTradingManager {
    private VillagerTradingManager() {}

    public static void loadTrades() {
        VillagerTrades.TRADES.clear();
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = VillagerData.MIN_VILLAGER_LEVEL; level <= VillagerData.MAX_VILLAGER_LEVEL; level++) trades.put(level, new ArrayList<>());
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectOpenHashMap<VillagerTrades.ItemListing[]> listings = new Int2ObjectOpenHashMap<>();
            trades.forEach((level, list) -> listings.put((int) level, list.toArray(VillagerTrades.ItemListing[]::new)));
            VillagerTrades.TRADES.put(profession, listings);
        }
    }
}
