/*
 * Decides WorldGuard protection events for estate regions and work zones, overriding the result
 * the bridge already reached. decide maps the event's action to a capability, then checks each
 * applicable region that is bound to an estate. The first estate region that refuses the actor
 * denies the event at once; if every estate region accepts, the event is allowed. When no estate
 * region settles it, work's job-based access can still turn a denial into an allow for zones bound
 * to an applicable region. The bindings compared here come from WorldGuardIntegration.binding.
 */
package de.norvovex.kuronomics.integration.worldguard;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.norvovex.kuronomics.company.CompanyAccess;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.integration.RegionProtectionService;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.jobs.WorkZones;
import de.norvovex.worldguard.api.ProtectionDecisionEvent;
import de.norvovex.worldguard.api.WorldGuardNeoForge;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

final class ProtectionOverrides {
    static void decide(ProtectionDecisionEvent event) {
        var actor = event.getActor();
        // Events from another thread, or whose level differs from the actor's own level, are left
        // untouched, so the ledger and job lookups below run only on the server thread.
        if (!actor.server.isSameThread() || actor.serverLevel() != event.getLevel()) return;
        // ruleAction is the capability the estate rules judge; null means no estate capability
        // applies, as for damage to a player or an unlisted action such as ITEM_PICKUP.
        var ruleAction = switch (event.getAction()) {
            case BREAK, TRAMPLE, BUCKET_FILL, VEHICLE_DESTROY -> RegionProtectionService.Capability.BREAK;
            case PLACE, VEHICLE_PLACE, BUCKET_EMPTY, IGNITE -> RegionProtectionService.Capability.PLACE;
            case USE -> RegionProtectionService.Capability.INTERACT;
            case ITEM_ON_BLOCK, BONE_MEAL -> RegionProtectionService.Capability.PLACE;
            case INVENTORY -> RegionProtectionService.Capability.CONTAINER;
            case ENTITY_INTERACT, RIDE -> RegionProtectionService.Capability.ENTITY_INTERACT;
            case ENTITY_DAMAGE -> event.getTargetEntity() instanceof Player ? null : RegionProtectionService.Capability.ENTITY_DAMAGE;
            default -> (RegionProtectionService.Capability) null;
        };
        // Only these actions can be granted through work zones; others, such as TRAMPLE or IGNITE,
        // get a null workAction and never reach work.
        var workAction = switch (event.getAction()) {
            case BREAK, PLACE, USE, BONE_MEAL, INVENTORY, ENTITY_INTERACT, ENTITY_DAMAGE -> ruleAction;
            default -> (RegionProtectionService.Capability) null;
        };
        // PvP and experience drops keep whatever decision the bridge already made.
        if (event.getAction() == ProtectionDecisionEvent.Action.PVP
            || event.getAction() == ProtectionDecisionEvent.Action.EXP_DROP) return;
        var ledger = EconomyLedger.get(actor.server);
        // Guests may perform interaction-type actions and item pickup or drop; any check made
        // under the tnt flag is excluded.
        var estateInteraction = (ruleAction == RegionProtectionService.Capability.INTERACT
            || ruleAction == RegionProtectionService.Capability.CONTAINER
            || ruleAction == RegionProtectionService.Capability.ENTITY_INTERACT
            || event.getAction() == ProtectionDecisionEvent.Action.ITEM_PICKUP
            || event.getAction() == ProtectionDecisionEvent.Action.ITEM_DROP)
            && !event.getFlagName().equals("tnt");
        if (ledger.hasEstates()) {
            ApplicableRegionSet context = event.getApplicableRegions();
            // Without a real region set the event stays as decided, and the work-zone fallback at
            // the end is skipped too.
            if (context == null || context.isVirtual()) return;
            Set<ProtectedRegion> regions = context.getRegions();
            var player = WorldGuardNeoForge.player(actor);
            boolean authorized = false;
            for (ProtectedRegion region : regions) {
                Estate estate = ledger.estateByRegion(event.getLevel().dimension().location().toString(), region.getId());
                if (estate == null || estate.regionBinding().isEmpty()) continue;
                // An estate listed among company operations denies everyone, region owners
                // included.
                if (ledger.companies().operations().containsKey(estate.key())) {
                    event.setAllowed(false);
                    return;
                }
                // If the stored binding no longer equals the region's current one, for example
                // after the region was redefined, the event is denied.
                if (!estate.regionBinding().equals(WorldGuardIntegration.binding(event.getLevel(), region))) {
                    event.setAllowed(false);
                    return;
                }
                boolean registeredOwner = region.isOwner(player);
                boolean registeredResident = region.isMember(player);
                boolean guest = estate.guests().contains(actor.getUUID());
                CompanyAccess companyAccess = ledger.companies().access().get(estate.key());
                // For a company estate, the title matches when the region's owner UUIDs include
                // every owner in the company's access record. Otherwise the estate's owner must be
                // among the region owners. A missing access record or a null owner counts as no
                // match.
                boolean titleMatches = estate.economicOwner().isCompany()
                    ? companyAccess != null && region.getOwners().getUniqueIds().containsAll(companyAccess.owners())
                    : estate.owner() != null && region.getOwners().contains(estate.owner());
                if (guest && !titleMatches) {
                    // Guests are denied everything while the region's owners do not match the estate's title,
                    // even if they are also region members.
                    event.setAllowed(false);
                    return;
                }
                // Region owners pass every action. A guest passes only estate interactions, even
                // when also a member. A plain member passes estate interactions, and anything else
                // only when the estate allows building. Example: a member breaking a block in an
                // estate without building rights is no occupant unless a work zone grants BREAK.
                boolean occupant = registeredOwner || (guest
                    ? estateInteraction
                    : registeredResident && (estateInteraction || estate.buildingAllowed()));
                // A work zone bound to this estate's region may still grant what the estate rules denied.
                if (!occupant && workAction != null) occupant = work(event, workAction, zone -> zone.region().equals(region.getId())
                    && zone.binding().equals(estate.regionBinding()));
                if (!occupant) {
                    event.setAllowed(false);
                    return;
                }
                // This estate region accepted; the loop continues so that a later estate region
                // can still deny.
                authorized = true;
            }
            if (authorized) {
                event.setAllowed(true);
                return;
            }
        }
        // Outside estates, work access only counts for zones bound to one of the applicable regions.
        if (workAction != null && !event.isAllowed() && work(event, workAction, zone -> {
            ApplicableRegionSet context = event.getApplicableRegions();
            if (context == null || context.isVirtual()) return false;
            for (ProtectedRegion region : context.getRegions()) if (region.getId().equals(zone.region())
                && zone.binding().equals(WorldGuardIntegration.binding(event.getLevel(), region))) return true;
            return false;
        })) event.setAllowed(true);
    }

    /**
     * Asks the job service whether the actor's work grants the capability at the event position.
     * It passes the target entity's type, or null, and applicable decides which zones count.
     */
    private static boolean work(ProtectionDecisionEvent event, RegionProtectionService.Capability action,
                                Predicate<WorkZones.Zone> applicable) {
        return JobService.get(event.getActor().server).workAccess(event.getActor(), event.getPos(), action,
            event.getTargetEntity() == null ? null : event.getTargetEntity().getType(), applicable);
    }

    private ProtectionOverrides() {}
}
