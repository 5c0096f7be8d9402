// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled code points in display order, fed one by one to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        if (text.isEmpty()) return EMPTY;
        // Lone surrogates reach the sink unchanged here; the game's StringDecomposer passes U+FFFD
        // instead.
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return switch (parts.size()) {
            case 0 -> EMPTY;
            case 1 -> parts.get(0);
            default -> sink -> {
                for (FormattedCharSequence part : parts) if (!part.accept(sink)) return false;
                return true;
            };
        };
    }
}
