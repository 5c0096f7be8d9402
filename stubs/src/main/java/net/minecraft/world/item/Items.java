// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    /**
     * A plain Item in this stub, whereas the game's air item is an AirItem tied to the air block.
     */
    public static final Item AIR = registerItem("air", new Item(new Item.Properties()));
    public static final Item DIAMOND = registerItem("diamond", new Item(new Item.Properties()));
    public static final Item WHEAT = registerItem("wheat", new Item(new Item.Properties()));
    public static final Item BEETROOT = registerItem("beetroot", new Item(new Item.Properties()));
    public static final Item COD = registerItem("cod", new Item(new Item.Properties()));
    public static final Item SALMON = registerItem("salmon", new Item(new Item.Properties()));
    public static final Item TROPICAL_FISH = registerItem("tropical_fish", new Item(new Item.Properties()));
    public static final Item PUFFERFISH = registerItem("pufferfish", new Item(new Item.Properties()));
    public static final Item SHEARS = registerItem("shears", new ShearsItem(new Item.Properties().stacksTo(1)));

    /** Blocks whose item has another name (the game's seeds and crop items). */
    private static final Map<String, String> BLOCK_ITEM_NAMES = Map.of("wheat", "wheat_seeds", "carrots", "carrot", "potatoes", "potato",
            "beetroots", "beetroot_seeds", "cocoa", "cocoa_beans", "sweet_berry_bush", "sweet_berries", "melon_stem", "melon_seeds",
            "pumpkin_stem", "pumpkin_seeds");
    /** Blocks the game has no item for. */
    private static final Set<String> NO_ITEM = Set.of("air", "water", "lava", "fire", "soul_fire", "attached_melon_stem", "attached_pumpkin_stem");

    static {
        // Every block of the game gets its block item, as the game's item list gives one to each.
        Block air = Blocks.AIR;
        List<Block> blocks = BuiltInRegistries.BLOCK.entrySet().stream().map(Map.Entry::getValue).toList();
        for (Block block : blocks) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Every block not listed in NO_ITEM gets an item here, unlike the game, where blocks
            // such as wall torches, potted plants or piston heads have none.
            if (!id.getNamespace().equals("minecraft") || NO_ITEM.contains(id.getPath()) || block == air) continue;
            String name = BLOCK_ITEM_NAMES.get(id.getPath());
            if (name != null) registerItem(name, new ItemNameBlockItem(block, new Item.Properties()));
            else registerItem(id.getPath(), new BlockItem(block, new Item.Properties()));
        }
    }

    private static <T extends Item> T registerItem(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
