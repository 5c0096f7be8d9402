// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardSaveData;

public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;
    private ScoreboardSaveData data;

    public ServerScoreboard(MinecraftServer server) { this.server = server; }

    public SavedData.Factory<ScoreboardSaveData> dataFactory() {
        return new SavedData.Factory<>(this::createData, (tag, registries) -> createData().load(tag, registries));
    }

    private ScoreboardSaveData createData() {
        data = new ScoreboardSaveData(this);
        return data;
    }

    protected void setDirty() { if (data != null) data.setDirty(); }

    @Override protected void onObjectiveAdded(Objective objective) { setDirty(); }

    @Override protected void onObjectiveRemoved(Objective objective) { setDirty(); }

    /**
     * Only marks the data dirty, while the game also sends the new score to players when the
     * objective is displayed.
     */
    @Override protected void onScoreChanged(ScoreHolder holder, Objective objective) { setDirty(); }
}
