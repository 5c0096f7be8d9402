// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// Fixed-advance font: every glyph is 6 px wide (the default font's common advance), '§' codes take none.
public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') { i++; continue; }
            if (Character.isLowSurrogate(c)) continue;
            width += ADVANCE;
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') { i++; continue; }
            if (Character.isLowSurrogate(c)) continue;
            if (width + ADVANCE > maxWidth) return text.substring(0, i);
            width += ADVANCE;
        }
        return text;
    }

    // Wraps at spaces (breaking inside a word only when it alone is too wide) and at line breaks.
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int start = 0, length = paragraph.length();
            do {
                int end = start, width = 0, lastSpace = -1;
                while (end < length) {
                    char c = paragraph.charAt(end);
                    if (c == '§' && end + 1 < length) { end += 2; continue; }
                    if (Character.isLowSurrogate(c)) { end++; continue; }
                    if (width + ADVANCE > maxWidth && end > start) break;
                    if (c == ' ') lastSpace = end;
                    width += ADVANCE;
                    end++;
                }
                int next = end;
                if (end < length) {
                    if (paragraph.charAt(end) == ' ') next = end + 1;
                    else if (lastSpace > start) { end = lastSpace; next = lastSpace + 1; }
                }
                // Each line is built from the plain string with Style.EMPTY, so colours and other
                // styles of the input are dropped; the game's split keeps the style of every span.
                lines.add(FormattedCharSequence.forward(paragraph.substring(start, end), Style.EMPTY));
                start = next;
            } while (start < length);
        }
        return lines;
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        return out.toString();
    }
}
