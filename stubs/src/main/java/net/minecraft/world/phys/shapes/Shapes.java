// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.<double[]>of(new double[]{0, 0, 0, 1, 1, 1}));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ)
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        if (maxX - minX < 1.0E-7 || maxY - minY < 1.0E-7 || maxZ - minZ < 1.0E-7) return EMPTY;
        return new VoxelShape(List.<double[]>of(new double[]{minX, minY, minZ, maxX, maxY, maxZ}));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        // The boxes are only concatenated, so overlapping boxes stay separate; Minecraft merges
        // the union into a voxel grid, and forAllBoxes reports the merged boxes.
        List<double[]> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return new VoxelShape(boxes);
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) result = or(result, other);
        return result;
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
