// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import org.slf4j.Logger;

/** English text for language keys, read from every assets/<namespace>/lang/en_us.json on the class path. */
public abstract class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern LANG_FILE = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance = loadDefault();

    public static Language getInstance() { return instance; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        for (URL url : langFiles()) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    table.put(entry.getKey(), UNSUPPORTED_FORMAT.matcher(entry.getValue().getAsString()).replaceAll("%$1s"));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read strings from {}", url, e);
            }
        }
        Map<String, String> storage = Map.copyOf(table);
        return new Language() {
            @Override public String getOrDefault(String key, String defaultValue) { return storage.getOrDefault(key, defaultValue); }
            @Override public boolean has(String key) { return storage.containsKey(key); }
            @Override public FormattedCharSequence getVisualOrder(FormattedText text) {
                return sink -> text.visit((style, content) -> iterateFormatted(content, style, sink) ? Optional.empty() : Optional.of(Boolean.FALSE), Style.EMPTY).isEmpty();
            }
        };
    }

    /** Feeds the code points of a string, turning section-sign codes into style changes as the game's renderer does. */
    private static boolean iterateFormatted(String text, Style base, FormattedCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) break;
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(++i));
                // A color code only adds the color to the current style, keeping bold and the
                // like; the game applies legacy formatting here, where a color code also clears
                // those decorations.
                if (format != null) style = format == ChatFormatting.RESET ? base : style.applyFormat(format);
                continue;
            }
            // An unpaired surrogate is fed as its own char value; the game's decomposer feeds the
            // replacement character U+FFFD instead.
            int codePoint = text.codePointAt(i);
            if (!sink.accept(i, style, codePoint)) return false;
            if (Character.isSupplementaryCodePoint(codePoint)) i++;
        }
        return true;
    }

    /** The English language files: one per namespace found under assets/ in class-path folders and jars. */
    private static Set<URL> langFiles() {
        Set<URL> urls = new LinkedHashSet<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (String namespace : new String[] {"minecraft", "kuronomics"}) {
                urls.addAll(Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json")));
            }
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces) {
                            Path file = namespace.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(file)) urls.add(file.toUri().toURL());
                        }
                    }
                } else if (root.getProtocol().equals("jar") && root.openConnection() instanceof JarURLConnection connection) {
                    JarFile jar = connection.getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        Matcher matcher = LANG_FILE.matcher(entry.getName());
                        if (matcher.matches()) urls.add(URI.create("jar:" + connection.getJarFileURL() + "!/" + entry.getName()).toURL());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.error("Couldn't list language files", e);
        }
        return urls;
    }
}
