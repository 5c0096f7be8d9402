// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.phys.shapes;

import java.util.List;

// The union of its boxes, kept as given (min x, y, z, max x, y, z in block units).
public class VoxelShape {
    final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (double[] b : boxes) action.consume(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
