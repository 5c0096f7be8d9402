// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A language key with arguments; the text comes from {@link Language} each time it is visited. */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** Splits the translated text into literal pieces and arguments; a malformed text is kept whole. */
    private List<FormattedText> decompose() {
        // The game keeps the decomposed parts and redoes this only when Language.getInstance()
        // returns a different instance, while this stub reads and splits the text again on every
        // visit.
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT_PATTERN.matcher(format);
            int next = 0, end = 0;
            while (matcher.find(end)) {
                literal(format.substring(end, matcher.start()), parts);
                String conversion = matcher.group(2);
                if (matcher.group().equals("%%")) parts.add(FormattedText.of("%"));
                else if (conversion.equals("s")) parts.add(argument(matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++));
                else throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
                end = matcher.end();
            }
            literal(format.substring(end), parts);
            return parts;
        } catch (IllegalArgumentException malformed) {
            return List.of(FormattedText.of(format));
        }
    }

    private static void literal(String text, List<FormattedText> parts) {
        if (text.indexOf('%') != -1) throw new IllegalArgumentException("Stray % in translation");
        if (!text.isEmpty()) parts.add(FormattedText.of(text));
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index + " for " + key);
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg));
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(acceptor, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(acceptor);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "") + ", args=" + Arrays.toString(args) + "}";
    }
}
