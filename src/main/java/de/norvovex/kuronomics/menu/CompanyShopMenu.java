/*
 * Handles company shop machines: the first interaction assigns a company, and the shop is guarded
 * against breaking and explosions. In assignOrOpen, only the owner of an unassigned shop goes on.
 * If MarketPermissions returns exactly one company, it is assigned directly; if none, the player
 * is told; if several, the market menu opens at the shop's position for a choice. The event
 * handlers cancel breaks that canRemove rejects, and they strip company shop blocks from explosion
 * lists.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.market.MarketPermissions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class CompanyShopMenu {
    public static void assignOrOpen(final ServerPlayer player, final MachineBlockEntity shop) {
        // Anyone other than the shop's owner, or any click on a shop that is already assigned,
        // only gets the chat message.
        if (!player.getUUID().equals(shop.owner()) || shop.assigned()) {
            player.sendSystemMessage(Component.literal("This shop is not assigned yet."));
            return;
        }
        final List<EconomicOwner> choices = MarketPermissions.companies(player, true);
        // A single eligible company needs no menu; several are resolved through MarketMenu.
        if (choices.size() == 1) {
            shop.assignCompany(player, choices.getFirst().id());
            return;
        }
        if (choices.isEmpty()) {
            player.sendSystemMessage(
                    Component.literal(
                            "You need Manager or higher to assign this shop. "
                                    + "Sneak-right-click to pick it back up."));
            return;
        }
        MarketMenu.open(player, shop.getBlockPos());
    }

    @SubscribeEvent
    public static void breaking(final BlockEvent.BreakEvent event) {
        // Cancels the break only for company shops whose canRemove rejects the breaking player.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof final MachineBlockEntity machine
                && machine.kind == MachineKind.COMPANY_SHOP
                && !machine.canRemove(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(final ExplosionEvent.Detonate event) {
        // Removing positions from the affected list in place leaves every company shop intact,
        // whoever caused the explosion.
        event.getAffectedBlocks()
                .removeIf(
                        position ->
                                event.getLevel().getBlockEntity(position) instanceof final MachineBlockEntity
                                        machine
                                        && machine.kind == MachineKind.COMPANY_SHOP);
    }

    /**
     * Holds only static methods and event handlers, so it is never instantiated.
     */
    private CompanyShopMenu() {}
}
