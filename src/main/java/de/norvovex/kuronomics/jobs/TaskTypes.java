/*
 * Fixes the closed set of built-in task types, each with the registry its target is resolved in,
 * whether it counts as natural work and the region capabilities its work needs. require is the
 * only lookup and turns an unknown id into an exception, so a task naming a type outside this
 * table is refused.
 */
package de.norvovex.kuronomics.jobs;

import de.norvovex.kuronomics.integration.RegionProtectionService.Capability;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The built-in task types that economy_jobs.toml tasks can name. */
public final class TaskTypes {
    /** Which registry a task's target is resolved in. */
    public enum Target { BLOCK, ITEM, ENTITY }

    /**
     * capabilities are the protected-region actions the type's work needs; a job may use them in
     * its WorkZones (see JobService.workTarget). Only natural types accept natural_only.
     */
    public record Type(String id, boolean natural, Target target, Set<Capability> capabilities) {}

    /**
     * Collected into an unmodifiable map keyed by id; a repeated id would make class
     * initialisation fail with IllegalStateException. Only break_block is marked natural, so
     * natural_only is accepted for it alone.
     */
    private static final Map<String, Type> TYPES = Stream.of(
            new Type("break_block", true, Target.BLOCK, Set.of(Capability.BREAK)),
            // Harvesting breaks mature crops or right-clicks them (berries).
            new Type("harvest_crop", false, Target.BLOCK, Set.of(Capability.BREAK, Capability.INTERACT)),
            new Type("place_block", false, Target.BLOCK, Set.of(Capability.PLACE)),
            new Type("plant_crop", false, Target.BLOCK, Set.of(Capability.PLACE, Capability.INTERACT)),
            new Type("craft_item", false, Target.ITEM, Set.of(Capability.INTERACT)),
            // A furnace is a container.
            new Type("smelt_item", false, Target.ITEM, Set.of(Capability.CONTAINER)),
            new Type("fish_item", false, Target.ITEM, Set.of(Capability.INTERACT)),
            // Delivery happens through /jobs deliver, not in the world.
            new Type("deliver_item", false, Target.ITEM, Set.of()),
            new Type("kill_entity", false, Target.ENTITY, Set.of(Capability.ENTITY_DAMAGE)),
            new Type("feed_animal", false, Target.ENTITY, Set.of(Capability.ENTITY_INTERACT)),
            new Type("breed_animal", false, Target.ENTITY, Set.of(Capability.ENTITY_INTERACT)),
            new Type("shear_entity", false, Target.ENTITY, Set.of(Capability.ENTITY_INTERACT)),
            new Type("tame_entity", false, Target.ENTITY, Set.of(Capability.ENTITY_INTERACT))
    ).collect(Collectors.toUnmodifiableMap(Type::id, Function.identity()));

    /**
     * The lookup is exact and case-sensitive, so Break_Block is unknown and throws.
     */
    public static Type require(String id) {
        Type type = TYPES.get(id);
        if (type == null) throw new IllegalArgumentException("unknown task type " + id);
        return type;
    }

    private TaskTypes() {}
}
