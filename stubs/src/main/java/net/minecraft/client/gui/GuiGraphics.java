// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

// Nothing is rasterised: text, tooltips and items are recorded with their on-screen position
// (after the pose's translate/scale) so a text front end can print the frame; fills and blits draw nothing.
public class GuiGraphics {
    public record Drawn(String kind, String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() {
        return pose;
    }

    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    private void record(String kind, String text, int x, int y, int color) {
        PoseStack.Pose last = pose.last();
        drawn.add(new Drawn(kind, text, Math.round(last.transformX(x)), Math.round(last.transformY(y)), color));
    }

    private int text(Font font, String text, int x, int y, int color) {
        if (text == null) return 0;
        if (!text.isEmpty()) record("text", text, x, y, color);
        return x + font.width(text);
    }

    /**
     * dropShadow is ignored: no shadow is recorded. The returned end x is x plus the text width,
     * without the extra pixel the game adds for a shadowed string.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text(font, text, x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.plain(text), x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset, int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        String name = stack.getHoverName().getString();
        record("item", stack.getCount() == 1 ? name : stack.getCount() + " " + name, x, y, 0xFFFFFFFF);
    }

    // Tooltips are recorded one entry per line, placed as the game places them: 12 px right of and
    // 12 px above the mouse, 10 px apart.
    private void tooltip(List<String> lines, int mouseX, int mouseY) {
        // Every line is always placed at this fixed offset. The game's tooltip positioner moves a
        // tooltip to the other side of the mouse, or clamps it, when it would run off the screen.
        for (int i = 0; i < lines.size(); i++) record("tooltip", lines.get(i), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFFFF);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (!stack.isEmpty()) tooltip(Screen.getTooltipFromItem(minecraft, stack).stream().map(Component::getString).toList(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltip(List.of(text.getString()), mouseX, mouseY);
    }

    /**
     * The image is ignored and only the text lines are recorded; the game also draws the
     * TooltipComponent under the text.
     */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        tooltip(lines.stream().map(Component::getString).toList(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip(lines.stream().map(Font::plain).toList(), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY) {
        tooltip(lines.stream().map(FormattedText::getString).toList(), mouseX, mouseY);
    }
}
