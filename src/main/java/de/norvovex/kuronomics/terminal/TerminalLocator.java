/*
 * Scans only chunks the level already has loaded, and within them only block entities, to find the
 * matching terminal closest to a point. The search cube is turned into a range of chunk columns,
 * each loaded chunk's block entities are filtered to the cube and passed to the matcher, and the
 * smallest squared distance wins.
 */
package de.norvovex.kuronomics.terminal;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** Finds the nearest terminal among the loaded block entities around a position. */
public final class TerminalLocator {
    public record Located<T>(T terminal, double distanceSquared) {}

    private TerminalLocator() {
    }

    /**
     * Searches the cube of the given range around center, without loading chunks. The matcher
     * returns the terminal a block entity stands for, or null; distances are measured from origin
     * to the block centre.
     */
    public static <T> Optional<Located<T>> nearest(ServerLevel level, Vec3 origin, BlockPos center, int range,
                                                   Function<? super BlockEntity, ? extends T> matcher) {
        Located<T> best = null;
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives:
        // centre x 20 with range 8 spans blocks 12 to 28, chunks 0 and 1, while x -1 falls in
        // chunk -1.
        for (int cx = (center.getX() - range) >> 4; cx <= (center.getX() + range) >> 4; cx++) {
            for (int cz = (center.getZ() - range) >> 4; cz <= (center.getZ() + range) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                // getChunkNow neither loads nor generates; an unloaded chunk is skipped, so a
                // terminal in it is never found.
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // Chunks cover the full height and overhang the cube at its edges, so each
                    // position is checked against the cube on all three axes.
                    if (Math.abs(pos.getX() - center.getX()) > range || Math.abs(pos.getY() - center.getY()) > range
                            || Math.abs(pos.getZ() - center.getZ()) > range) continue;
                    T terminal = matcher.apply(blockEntity);
                    if (terminal == null) continue;
                    double distance = origin.distanceToSqr(Vec3.atCenterOf(pos));
                    // The comparison is strict, so of two equally close terminals the one scanned
                    // first is kept.
                    if (best == null || distance < best.distanceSquared()) best = new Located<>(terminal, distance);
                }
            }
        }
        return Optional.ofNullable(best);
    }
}
