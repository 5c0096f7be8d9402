/*
 * Holds one screen texture under `kuronomics:textures/screens/<name>.png` with its pixel size, and
 * draws it whole, unscaled, at a given position.
 */
package de.norvovex.kuronomics.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

record ScreenBackground(ResourceLocation texture, int width, int height) {
    ScreenBackground(String name, int width, int height) {
        this(ResourceLocation.fromNamespaceAndPath(
                "kuronomics", "textures/screens/" + name + ".png"), width, height);
    }

    void draw(GuiGraphics graphics, int x, int y) {
        graphics.blit(texture, x, y, 0.0F, 0.0F, width, height, width, height);
    }
}
