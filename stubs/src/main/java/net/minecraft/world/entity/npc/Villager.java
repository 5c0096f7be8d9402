// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }

    /** A new profession brings new offers. */
    public void setVillagerData(VillagerData data) {
        if (villagerData.getProfession() != data.getProfession()) offers = null;
        this.villagerData = data;
    }

    // NeoForge: a mod's profession is named entity.minecraft.villager.<namespace>.<path>.
    @Override protected Component getTypeName() {
        ResourceLocation profession = BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.getProfession());
        return Component.translatable(getType().getDescriptionId() + "." + (profession.getNamespace().equals("minecraft") ? "" : profession.getNamespace() + ".")
                + profession.getPath());
    }

    /**
     * Stand-in for the brain's AcquirePoi and AssignProfessionFromJobSite (without walking): a villager without a job
     * claims a free job site within 2 blocks and takes the profession whose job site it is.
     */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || villagerData.getProfession() != VillagerProfession.NONE) return;
        PoiManager pois = level.getPoiManager();
        pois.take(VillagerProfession.NONE.acquirableJobSite(), blockPosition(), 2).flatMap(pois::getType)
                .flatMap(type -> BuiltInRegistries.VILLAGER_PROFESSION.stream().filter(profession -> profession.heldJobSite().test(type)).findFirst())
                .ifPresent(profession -> setVillagerData(villagerData.setProfession(profession)));
    }

    /** A right-click opens the trade screen, when the villager has offers and trades with no one else. */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading() || player.isSecondaryUseActive()) return super.mobInteract(player, hand);
        // Without offers the game's villager shakes its head.
        if (!getOffers().isEmpty() && !level().isClientSide) {
            // Skips the special-price update the game does when trading starts, so prices here
            // ignore reputation.
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName());
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Two offers from the listings of the profession's level. */
    @Override protected void updateTrades() {
        Int2ObjectMap<VillagerTrades.ItemListing[]> trades = VillagerTrades.TRADES.get(villagerData.getProfession());
        VillagerTrades.ItemListing[] listings = trades == null ? null : trades.get(villagerData.getLevel());
        if (listings != null) addOffersFromItemListings(getOffers(), listings, 2);
    }

    /**
     * Writes only profession and level; the game also saves offers, experience and gossip, so
     * offers are rolled anew after a reload here.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.getProfession()).toString());
        data.putInt("level", villagerData.getLevel());
        tag.put("VillagerData", data);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("VillagerData", 10)) return;
        CompoundTag data = tag.getCompound("VillagerData");
        ResourceLocation profession = ResourceLocation.tryParse(data.getString("profession"));
        villagerData = new VillagerData(profession == null ? VillagerProfession.NONE : BuiltInRegistries.VILLAGER_PROFESSION.get(profession),
                data.getInt("level"));
    }
}
