// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.npc;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, @Nullable SoundEvent workSound) {
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = holder -> holder.is(PoiTypeTags.ACQUIRABLE_JOB_SITE);
    /**
     * Only NONE is registered here; the game also registers farmer, librarian and its other
     * professions.
     */
    public static final VillagerProfession NONE = register("none", holder -> false, ALL_ACQUIRABLE_JOBS, null);

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> heldJobSite,
                                               Predicate<Holder<PoiType>> acquirableJobSite, @Nullable SoundEvent workSound) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, heldJobSite, acquirableJobSite, ImmutableSet.of(), ImmutableSet.of(), workSound));
    }

    @Override public String toString() { return name; }
}
