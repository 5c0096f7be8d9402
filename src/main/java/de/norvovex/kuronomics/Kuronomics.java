/*
 * Mod entry point that the loader constructs with the mod event bus. The constructor gives that
 * bus to the two content registries, then subscribes each network action's register method and the
 * inventory capability registration as listeners. Those listeners run only when the bus later
 * posts their events, not during construction.
 */
package de.norvovex.kuronomics;

import de.norvovex.kuronomics.network.AuctionAction;
import de.norvovex.kuronomics.network.BankAction;
import de.norvovex.kuronomics.network.JobAction;
import de.norvovex.kuronomics.network.MachineAction;
import de.norvovex.kuronomics.network.MarketAction;
import de.norvovex.kuronomics.network.RealEstateAction;
import de.norvovex.kuronomics.network.ServerShopAction;
import de.norvovex.kuronomics.registry.BankerContent;
import de.norvovex.kuronomics.registry.InventoryCapabilities;
import de.norvovex.kuronomics.registry.ModContent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(Kuronomics.MODID)
public final class Kuronomics {
    public static final String MODID = "kuronomics";

    public Kuronomics(IEventBus modEventBus, ModContainer container) {
        ModContent.register(modEventBus);
        BankerContent.register(modEventBus);
        // addListener only subscribes here; the event type is inferred from each method
        // reference's parameter.
        modEventBus.addListener(MachineAction::register);
        modEventBus.addListener(ServerShopAction::register);
        modEventBus.addListener(AuctionAction::register);
        modEventBus.addListener(RealEstateAction::register);
        modEventBus.addListener(JobAction::register);
        modEventBus.addListener(MarketAction::register);
        modEventBus.addListener(BankAction::register);
        modEventBus.addListener(InventoryCapabilities::register);
    }
}
