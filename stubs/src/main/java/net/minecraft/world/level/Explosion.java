// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// Plain explosion: explode() collects the blocks whose resistance the blast overcomes at their
// distance (strength falls by 0.75 per block), finalizeExplosion() destroys them with drops.
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }

    /**
     * Minecraft casts rays with random strength and hurts entities; this tests each block in the
     * cube once, without randomness or entity damage.
     */
    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = centre.offset(dx, dy, dz);
            double distance = Math.sqrt(pos.distToCenterSqr(x, y, z));
            BlockState state = level.getBlockState(pos);
            if (distance > radius || state.isAir() || level.isOutsideBuildHeight(pos)) continue;
            if ((state.getBlock().getExplosionResistance() + 0.3F) * 0.3F < radius - distance * 0.75F) toBlow.add(pos);
        }
    }

    /**
     * spawnParticles is ignored here, unlike Minecraft.
     */
    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos pos : toBlow) {
            if (level.getBlockState(pos).isAir()) continue;
            level.destroyBlock(pos, true, source);
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }
}
