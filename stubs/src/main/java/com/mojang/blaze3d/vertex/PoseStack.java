// Stand-in for Minecraft 1.21.1 (host game, not available here).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(1, 1, 1, 0, 0, 0));
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        Pose p = poses.peek();
        p.tx += x * p.sx; p.ty += y * p.sy; p.tz += z * p.sz;
    }

    public void scale(float x, float y, float z) {
        Pose p = poses.peek();
        p.sx *= x; p.sy *= y; p.sz *= z;
    }

    public Pose last() {
        return poses.peek();
    }

    // Axis-aligned transform (scale then translate); rotations are never used by the mod.
    public static final class Pose {
        private float sx, sy, sz, tx, ty, tz;

        private Pose(float sx, float sy, float sz, float tx, float ty, float tz) {
            this.sx = sx; this.sy = sy; this.sz = sz; this.tx = tx; this.ty = ty; this.tz = tz;
        }

        private Pose copy() {
            return new Pose(sx, sy, sz, tx, ty, tz);
        }

        /**
         * Only in this stub, as the game's Pose holds matrices; after scale(2,2,2) then
         * translate(4,0,0), tx is 8 and transformX(1) gives 10.
         */
        public float transformX(float x) { return tx + x * sx; }

        public float transformY(float y) { return ty + y * sy; }
    }
}
