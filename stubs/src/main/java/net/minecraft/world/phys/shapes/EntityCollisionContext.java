// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext();
}
