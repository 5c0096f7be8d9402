// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    final Map<String, Map<Objective, Integer>> playerScores = new LinkedHashMap<>();

    public Objective getObjective(String name) { return name == null ? null : objectivesByName.get(name); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, Object numberFormat) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectivesByName.put(name, objective);
        onObjectiveAdded(objective);
        return objective;
    }

    public Collection<Objective> getObjectives() { return objectivesByName.values(); }

    /**
     * Drops only the objective and its scores; Minecraft also clears any display slot that shows
     * it.
     */
    public void removeObjective(Objective objective) {
        if (objectivesByName.get(objective.getName()) != objective) return;
        objectivesByName.remove(objective.getName());
        playerScores.values().forEach(scores -> scores.remove(objective));
        playerScores.values().removeIf(Map::isEmpty);
        onObjectiveRemoved(objective);
    }

    public void forAllObjectives(ObjectiveCriteria criteria, ScoreHolder holder, Consumer<ScoreAccess> action) {
        for (Objective objective : List.copyOf(objectivesByName.values()))
            if (objective.getCriteria() == criteria) action.accept(getOrCreatePlayerScore(holder, objective));
    }

    /**
     * The returned access writes even for read-only criteria; Minecraft's access refuses writes to
     * a read-only criterion unless forced.
     */
    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        String owner = holder.getScoreboardName();
        Map<Objective, Integer> scores = playerScores.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        if (scores.putIfAbsent(objective, 0) == null) onScoreChanged(holder, objective);
        return new ScoreAccess() {
            @Override public int get() { return playerScores.getOrDefault(owner, Map.of()).getOrDefault(objective, 0); }

            @Override public void set(int value) {
                if (objectivesByName.get(objective.getName()) != objective) return;
                Integer old = playerScores.computeIfAbsent(owner, ignored -> new LinkedHashMap<>()).put(objective, value);
                if (old == null || old != value) onScoreChanged(holder, objective);
            }
        };
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> entries = new ArrayList<>();
        playerScores.forEach((owner, scores) -> {
            Integer value = scores.get(objective);
            if (value != null) entries.add(new PlayerScoreEntry(owner, value, null, null));
        });
        return entries;
    }

    protected void onObjectiveAdded(Objective objective) {}

    protected void onObjectiveRemoved(Objective objective) {}

    protected void onScoreChanged(ScoreHolder holder, Objective objective) {}
}
