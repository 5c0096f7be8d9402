// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import java.util.Optional;

/** Text that can be walked piece by piece, plain or with the style of each piece. */
public interface FormattedText {
    <T> Optional<T> visit(ContentConsumer<T> acceptor);

    <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style);

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> acceptor) { return acceptor.accept(text); }
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style) { return acceptor.accept(style, text); }
        };
    }

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit(text -> { builder.append(text); return Optional.empty(); });
        return builder.toString();
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String content);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
