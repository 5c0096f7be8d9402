// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) { this.villagerData = data; }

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
