// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
}
