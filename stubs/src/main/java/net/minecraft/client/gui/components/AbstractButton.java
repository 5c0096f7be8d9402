// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    // The game draws the button sprite first; only the label is recorded.
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderString(graphics, Minecraft.getInstance().font, (active ? 0xFFFFFF : 0xA0A0A0) | 0xFF000000);
    }

    // Centred in the button with 2 px margins; a label too wide to fit starts at the left margin.
    public void renderString(GuiGraphics graphics, Font font, int color) {
        int textWidth = font.width(getMessage());
        int x = textWidth <= getWidth() - 4 ? getX() + (getWidth() - textWidth) / 2 : getX() + 2;
        graphics.drawString(font, getMessage(), x, getY() + (getHeight() - font.lineHeight) / 2 + 1, color, true);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress();
        return true;
    }
}
