/*
 * Registers item-handler capabilities: the wallet item exposes its contents through a
 * WalletStorage built for each lookup, and the printer block entity exposes a per-side inventory.
 */
package de.norvovex.kuronomics.registry;

import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.item.WalletStorage;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

public final class InventoryCapabilities {
    private InventoryCapabilities() {}

    public static void register(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.ItemHandler.ITEM, (stack, context) -> new WalletStorage(stack), ModContent.WALLET.get());
        // A null side yields no handler, so the printer's inventory is reached only through a
        // specific face.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModContent.MACHINE_ENTITIES.get(MachineKind.PRINTER).get(),
                (machine, side) -> side == null ? null : new SidedInvWrapper(machine, side));
    }
}
