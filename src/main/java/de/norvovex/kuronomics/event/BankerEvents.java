/*
 * Adds the banker villager profession's trades and blocks players from using banker villagers
 * while a game rule is off. The trade handler puts diamond-for-cash listings at levels 1 and 2 and
 * cash-for-machine listings at level 3. Both handlers are static and share no state.
 */
package de.norvovex.kuronomics.event;

import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.registry.BankerContent;
import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.BasicItemListing;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class BankerEvents {
    private BankerEvents() {
    }

    @SubscribeEvent
    public static void trades(VillagerTradesEvent event) {
        // Other professions are left alone. The listings below go only into the banker's trade
        // table.
        if (event.getType() != BankerContent.BANKER.get()) return;
        // The BasicItemListing arguments are price, item sold, maximum uses, villager XP and price
        // multiplier. This offer trades one diamond for five 10-cash items, up to 100 uses, for 1
        // XP.
        event.getTrades().get(1).add(new BasicItemListing(
                new ItemStack(Items.DIAMOND),
                new ItemStack(ModContent.CASH.get(10).get(), 5),
                100, 1, 0.05F));
        event.getTrades().get(1).add(new BasicItemListing(
                new ItemStack(Items.DIAMOND),
                new ItemStack(ModContent.CASH.get(50).get()),
                50, 1, 0.05F));
        event.getTrades().get(2).add(new BasicItemListing(
                new ItemStack(Items.DIAMOND, 2),
                new ItemStack(ModContent.CASH.get(100).get()),
                50, 1, 0.05F));
        // This is the largest cash trade. It takes ten diamonds for one 500-cash item, with only
        // 25 uses but 3 XP each.
        event.getTrades().get(2).add(new BasicItemListing(
                new ItemStack(Items.DIAMOND, 10),
                new ItemStack(ModContent.CASH.get(500).get()),
                25, 3, 0.05F));
        // Adds one level-3 listing per machine kind in this array. Each takes two 500-cash items
        // for one machine block.
        for (MachineKind kind : new MachineKind[]{MachineKind.VENDING, MachineKind.STACK_VENDING}) {
            event.getTrades().get(3).add(new BasicItemListing(
                    new ItemStack(ModContent.CASH.get(500).get(), 2),
                    new ItemStack(ModContent.MACHINES.get(kind).get()),
                    10, 5, 0.05F));
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // The whole cancel needs all three conditions. Banker villagers stay usable whenever the
        // BankerContent.ENABLED game rule is true.
        if (event.getTarget() instanceof Villager villager
                && villager.getVillagerData().getProfession() == BankerContent.BANKER.get()
                && !event.getLevel().getGameRules().getBoolean(BankerContent.ENABLED)) {
            // Cancelling with FAIL as the result stops the interaction, so the trade screen does
            // not open.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }
}
