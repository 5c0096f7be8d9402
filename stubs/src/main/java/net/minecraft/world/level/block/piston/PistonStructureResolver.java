// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// Plain pushing: the line of blocks in front of the piston (no sticky blocks); immovable are
// unbreakable blocks, blocks with block entities and blocks that would leave the build height.
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        if (extending) {
            this.pushDirection = pistonDirection;
            this.startPos = pistonPos.relative(pistonDirection);
        } else {
            this.pushDirection = pistonDirection.getOpposite();
            this.startPos = pistonPos.relative(pistonDirection, 2);
        }
    }

    public boolean resolve() {
        toPush.clear();
        if (!extending) {
            BlockState state = level.getBlockState(startPos);
            if (state.isAir()) return true;
            if (!movable(startPos, state)) return false;
            toPush.add(startPos);
            return true;
        }
        for (BlockPos pos = startPos; ; pos = pos.relative(pushDirection)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return !level.isOutsideBuildHeight(pos);
            if (!movable(pos, state) || toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
        }
    }

    /**
     * Unlike the game, obsidian, crying obsidian, respawn anchors and reinforced deepslate count
     * as movable here, and no block is set aside to be destroyed instead of being pushed.
     */
    private boolean movable(BlockPos pos, BlockState state) {
        return !level.isOutsideBuildHeight(pos) && !level.isOutsideBuildHeight(pos.relative(pushDirection))
                && state.getDestroySpeed(level, pos) != -1.0F && !state.hasBlockEntity();
    }

    public List<BlockPos> getToPush() { return toPush; }
}
