// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** The scoreboard's objectives and scores in data/scoreboard.dat (display names kept as plain text). */
public class ScoreboardSaveData extends SavedData {
    public static final String FILE_ID = "scoreboard";
    private final Scoreboard scoreboard;

    public ScoreboardSaveData(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /**
     * Restores only objectives and plain score values; Minecraft's save data also restores teams,
     * display slots and each score's lock, display and number format.
     */
    public ScoreboardSaveData load(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag objectives = tag.getList("Objectives", Tag.TAG_COMPOUND);
        for (int i = 0; i < objectives.size(); i++) {
            CompoundTag entry = objectives.getCompound(i);
            String name = entry.getString("Name");
            ObjectiveCriteria criteria = ObjectiveCriteria.byName(entry.getString("CriteriaName")).orElse(null);
            if (criteria == null || scoreboard.getObjective(name) != null) continue;
            scoreboard.addObjective(name, criteria, Component.literal(entry.getString("DisplayName")),
                    ObjectiveCriteria.RenderType.byId(entry.getString("RenderType")), entry.getBoolean("display_auto_update"), null);
        }
        ListTag scores = tag.getList("PlayerScores", Tag.TAG_COMPOUND);
        for (int i = 0; i < scores.size(); i++) {
            CompoundTag entry = scores.getCompound(i);
            Objective objective = scoreboard.getObjective(entry.getString("Objective"));
            if (objective != null) scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly(entry.getString("Name")), objective).set(entry.getInt("Score"));
        }
        setDirty(false);
        return this;
    }

    /**
     * Teams, display slots and per-score lock and format are not written, unlike Minecraft's
     * scoreboard file.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag objectives = new ListTag();
        for (Objective objective : scoreboard.getObjectives()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", objective.getName());
            entry.putString("CriteriaName", objective.getCriteria().getName());
            entry.putString("DisplayName", objective.getDisplayName().getString());
            entry.putString("RenderType", objective.getRenderType().getId());
            entry.putBoolean("display_auto_update", objective.displayAutoUpdate());
            objectives.add(entry);
        }
        tag.put("Objectives", objectives);
        ListTag scores = new ListTag();
        scoreboard.playerScores.forEach((owner, values) -> {
            for (Map.Entry<Objective, Integer> score : values.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Name", owner);
                entry.putString("Objective", score.getKey().getName());
                entry.putInt("Score", score.getValue());
                scores.add(entry);
            }
        });
        tag.put("PlayerScores", scores);
        return tag;
    }
}
