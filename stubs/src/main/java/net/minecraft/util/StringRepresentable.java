// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
