// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * This stub has no setters, so display name, render type and number format stay as created; in
 * Minecraft they can change and the scoreboard is told.
 */
public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;
    private boolean displayAutoUpdate;
    private Object numberFormat;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, Object numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public String getName() { return name; }

    public ObjectiveCriteria getCriteria() { return criteria; }

    public Component getDisplayName() { return displayName; }

    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }

    public boolean displayAutoUpdate() { return displayAutoUpdate; }

    public Object numberFormat() { return numberFormat; }
}
