// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** Immutable text style; unset (null) fields inherit from the parent style. */
public class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
    @Nullable private final TextColor color;
    /**
     * The game's Style also holds insertion text and a font; this stub has neither, so they are
     * never kept, merged or compared.
     */
    @Nullable private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    @Nullable private final ClickEvent clickEvent;
    @Nullable private final HoverEvent hoverEvent;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent,
                  @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    @Nullable public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    @Nullable public ClickEvent getClickEvent() { return clickEvent; }
    @Nullable public HoverEvent getHoverEvent() { return hoverEvent; }
    public boolean isEmpty() { return this == EMPTY || equals(EMPTY); }

    /**
     * Always allocates a new Style, even for an unchanged value; the game returns the same
     * instance then and EMPTY when nothing is left set, so isEmpty here compares by equals too.
     */
    public Style withColor(@Nullable TextColor color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withColor(@Nullable ChatFormatting formatting) { return withColor(formatting != null ? TextColor.fromLegacyFormat(formatting) : null); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(@Nullable Boolean bold) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withItalic(@Nullable Boolean italic) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withUnderlined(@Nullable Boolean underlined) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withClickEvent(@Nullable ClickEvent clickEvent) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withHoverEvent(@Nullable HoverEvent hoverEvent) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    /** This style over the parent: every field this style leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Style other && Objects.equals(color, other.color) && Objects.equals(bold, other.bold)
                && Objects.equals(italic, other.italic) && Objects.equals(underlined, other.underlined)
                && Objects.equals(strikethrough, other.strikethrough) && Objects.equals(obfuscated, other.obfuscated)
                && Objects.equals(clickEvent, other.clickEvent) && Objects.equals(hoverEvent, other.hoverEvent);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("{");
        field(builder, "color", color);
        field(builder, "bold", bold);
        field(builder, "italic", italic);
        field(builder, "underlined", underlined);
        field(builder, "strikethrough", strikethrough);
        field(builder, "obfuscated", obfuscated);
        field(builder, "clickEvent", clickEvent);
        field(builder, "hoverEvent", hoverEvent);
        return builder.append('}').toString();
    }

    private static void field(StringBuilder builder, String name, @Nullable Object value) {
        if (value == null) return;
        if (builder.length() > 1) builder.append(',');
        builder.append(name).append('=').append(value);
    }
}
