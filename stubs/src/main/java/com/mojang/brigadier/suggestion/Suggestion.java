// Small working replacement for Mojang Brigadier (outside library, not served here).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public class Suggestion {
    private final String text;
    private final Message tooltip;

    /**
     * Takes no StringRange, unlike Brigadier's Suggestion.
     */
    public Suggestion(String text, Message tooltip) {
        this.text = text;
        this.tooltip = tooltip;
    }

    public String getText() { return text; }

    public Message getTooltip() { return tooltip; }
}
