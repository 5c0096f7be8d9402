// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style style) { return Optional.empty(); }

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) { return Optional.empty(); }
}
