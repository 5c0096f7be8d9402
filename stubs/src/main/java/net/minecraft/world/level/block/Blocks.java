// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().replaceable().noOcclusion().air()));
    public static final Block COAL_ORE = register("coal_ore", ore());
    public static final Block IRON_ORE = register("iron_ore", ore());
    public static final Block DIAMOND_ORE = register("diamond_ore", ore());
    /**
     * Has no noCollission or randomTicks properties here, unlike Minecraft's wheat.
     */
    public static final Block WHEAT = register("wheat",
            new CropBlock(BlockBehaviour.Properties.of().noOcclusion().instabreak().sound(SoundType.CROP)));

    private static Block ore() { return new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
