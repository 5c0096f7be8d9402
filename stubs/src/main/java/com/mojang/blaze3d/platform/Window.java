// Stand-in for Minecraft 1.21.1 (host game, not available here).
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int width;
    private final int height;
    private double guiScale;

    // No native window exists here, so the handle is 0; the GUI scale is the game's "auto" choice.
    public Window(int width, int height) {
        this.window = 0L;
        this.width = width;
        this.height = height;
        int scale = 1;
        while (scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    public long getWindow() { return window; }


    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { this.guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
