// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft;

import java.util.Locale;
import javax.annotation.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    private final boolean isFormat;
    @Nullable private final Integer color;
    private final String toString;

    ChatFormatting(char code, int color) { this(code, false, color); }

    ChatFormatting(char code) { this(code, code != 'r', null); }

    ChatFormatting(char code, boolean isFormat, @Nullable Integer color) {
        this.code = code;
        this.isFormat = isFormat;
        this.color = color;
        this.toString = "" + PREFIX_CODE + code;
    }

    @Nullable public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : values()) if (formatting.code == lower) return formatting;
        return null;
    }

    public boolean isFormat() { return isFormat; }
    public boolean isColor() { return !isFormat && this != RESET; }
    @Nullable public Integer getColor() { return color; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String toString() { return toString; }
}
