// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when two parents breed; the stand-in entity tree has no Mob/AgeableMob level, so parents and child are LivingEntities. */
public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final LivingEntity parentA;
    private final LivingEntity parentB;
    private final Player causedByPlayer;
    private final LivingEntity child;

    public BabyEntitySpawnEvent(LivingEntity parentA, LivingEntity parentB, LivingEntity proposedChild) {
        Player cause = parentA instanceof Animal a ? a.getLoveCause() : null;
        if (cause == null && parentB instanceof Animal b) cause = b.getLoveCause();
        this.parentA = parentA;
        this.parentB = parentB;
        this.causedByPlayer = cause;
        this.child = proposedChild;
    }

    public LivingEntity getParentA() { return parentA; }
    public LivingEntity getParentB() { return parentB; }
    public Player getCausedByPlayer() { return causedByPlayer; }
    public LivingEntity getChild() { return child; }
}
