/*
 * Registers the banker villager workstation and profession, adds an alias from the legacy id for
 * each, and adds a game rule.
 */
package de.norvovex.kuronomics.registry;

import com.google.common.collect.ImmutableSet;

import de.norvovex.kuronomics.LegacyCompatibility;
import de.norvovex.kuronomics.block.MachineKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BankerContent {
    private static final DeferredRegister<PoiType> POIS = DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "kuronomics");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(Registries.VILLAGER_PROFESSION, "kuronomics");

    /**
     * Every block state of the ATM machine block counts as this workstation. It has one ticket, so
     * one villager can hold it, and a valid range of 1.
     */
    public static final DeferredHolder<PoiType, PoiType> POI = POIS.register("banker", () -> new PoiType(
            ImmutableSet.copyOf(ModContent.MACHINES.get(MachineKind.ATM).get().getStateDefinition().getPossibleStates()), 1, 1));
    /**
     * Both the held and the acquirable job-site tests accept only the banker POI. No items or
     * secondary job-site blocks are requested, and the work sound comes from ModContent's cashreg
     * sound.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> BANKER = PROFESSIONS.register("banker", () -> new VillagerProfession(
            "kuronomics:banker", poi -> poi.is(POI.getKey()), poi -> poi.is(POI.getKey()), ImmutableSet.of(), ImmutableSet.of(), ModContent.sound("cashreg")));

    public static final GameRules.Key<GameRules.BooleanValue> ENABLED;

    static {
        // Legacy banker ids resolve to the current POI and profession.
        ResourceLocation current = ResourceLocation.fromNamespaceAndPath("kuronomics", "banker");
        POIS.addAlias(LegacyCompatibility.id("banker"), current);
        PROFESSIONS.addAlias(LegacyCompatibility.id("banker"), current);
        // Boolean game rule bankervillager in the mob category, true by default.
        ENABLED = GameRules.register("bankervillager", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    }

    private BankerContent() {}
    /**
     * Must be given the mod event bus so that both deferred registers add their entries.
     */
    public static void register(IEventBus bus) { POIS.register(bus); PROFESSIONS.register(bus); }
}
