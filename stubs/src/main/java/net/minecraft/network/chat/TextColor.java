// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import java.util.Locale;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    @Nullable public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public static TextColor fromRgb(int color) { return new TextColor(color, null); }

    public int getValue() { return value; }

    @Override public boolean equals(Object o) { return this == o || o instanceof TextColor other && value == other.value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }
}
