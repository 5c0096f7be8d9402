// Stand-in for the WorldGuard NeoForge API (host mod, not available here).
package de.norvovex.worldguard.api;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * Posted on NeoForge.EVENT_BUS after WorldGuard decided whether a player may act; listeners may
 * change the decision with setAllowed.
 */
public class ProtectionDecisionEvent extends Event {
    public enum Action {
        BREAK, TRAMPLE, BUCKET_FILL, VEHICLE_DESTROY, PLACE, VEHICLE_PLACE, BUCKET_EMPTY, IGNITE, USE, ITEM_ON_BLOCK,
        BONE_MEAL, INVENTORY, ENTITY_INTERACT, RIDE, ENTITY_DAMAGE, PVP, EXP_DROP, ITEM_PICKUP, ITEM_DROP
    }

    private final ServerPlayer actor;
    private final ServerLevel level;
    private final BlockPos pos;
    private final Action action;
    private final Entity targetEntity;
    private final String flagName;
    private final ApplicableRegionSet applicableRegions;
    private boolean allowed;

    public ProtectionDecisionEvent(ServerPlayer actor, ServerLevel level, BlockPos pos, Action action, Entity targetEntity,
                                   String flagName, ApplicableRegionSet applicableRegions, boolean allowed) {
        this.actor = actor;
        this.level = level;
        this.pos = pos;
        this.action = action;
        this.targetEntity = targetEntity;
        this.flagName = flagName;
        this.applicableRegions = applicableRegions;
        this.allowed = allowed;
    }

    public ServerPlayer getActor() { return actor; }
    public ServerLevel getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public Action getAction() { return action; }
    /** The entity acted on, or null. */
    public Entity getTargetEntity() { return targetEntity; }
    /** The WorldGuard flag that was tested, e.g. "block-break" or "tnt". */
    public String getFlagName() { return flagName; }
    /** The regions at the position, or null when none were looked up. */
    public ApplicableRegionSet getApplicableRegions() { return applicableRegions; }
    public boolean isAllowed() { return allowed; }
    public void setAllowed(boolean allowed) { this.allowed = allowed; }
}
