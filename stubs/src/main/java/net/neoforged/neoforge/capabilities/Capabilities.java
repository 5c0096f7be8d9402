// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {}

    /**
     * Only BLOCK and ITEM are declared here; NeoForge also declares the entity item handler
     * capabilities in this class.
     */
    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, net.minecraft.core.Direction> BLOCK = BlockCapability.createSided(create("item_handler"), IItemHandler.class);
        public static final ItemCapability<IItemHandler, Void> ITEM = ItemCapability.createVoid(create("item_handler"), IItemHandler.class);

        private ItemHandler() {}
    }

    private static ResourceLocation create(String path) { return ResourceLocation.fromNamespaceAndPath("neoforge", path); }
}
