// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
}
