// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    // The face is the 8x8 region at (8, 8) of the 64x64 skin texture, scaled to size x size.
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        // Only the face is drawn here; the game also draws the hat layer over it.
        graphics.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
    }
}
