// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    boolean hasPermission(int level);

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Values match only when they start with the typed text; the game's version also matches
        // where the text follows an underscore in a value.
        for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(value);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }
}
