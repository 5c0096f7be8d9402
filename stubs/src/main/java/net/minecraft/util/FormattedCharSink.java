// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point; false stops the walk. */
    boolean accept(int positionInCurrentSequence, Style style, int codePoint);
}
