// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

/** A mod file on the class path, found by its META-INF/neoforge.mods.toml: its root folder, mod ids and mixin configs. */
public record ModFileInfo(Path root, List<String> modIds, List<String> mixinConfigs) {
    /**
     * The host stand-ins (WorldEdit, WorldGuard, KubeJS) are built into the same class folder as the mod, so their
     * descriptor goes by this name instead of META-INF/neoforge.mods.toml.
     */
    public static final String STAND_INS = "META-INF/stand-ins.mods.toml";

    public static List<ModFileInfo> scan() { return scan("META-INF/neoforge.mods.toml"); }

    public static List<ModFileInfo> scan(String descriptor) {
        List<ModFileInfo> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModFileInfo.class.getClassLoader().getResources(descriptor))) {
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { toml = new TomlParser().parse(reader); }
                // Only each mod's modId and each mixin entry's config are read. NeoForge's
                // ModFileInfo also reads versions, dependencies and the rest of the descriptor.
                files.add(new ModFileInfo(root(url), values(toml, "mods", "modId"), values(toml, "mixins", "config")));
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Could not read the mods' neoforge.mods.toml", failure);
        }
        return files;
    }

    private static List<String> values(Config toml, String tables, String key) {
        List<Config> list = toml.get(tables);
        return list == null ? List.of() : list.stream().map(table -> table.<String>get(key)).toList();
    }

    private static Path root(URL url) throws IOException, URISyntaxException {
        String location = url.toString();
        if (!location.startsWith("jar:")) return Path.of(url.toURI()).getParent().getParent();
        return FileSystems.newFileSystem(Path.of(new URI(location.substring(4, location.indexOf("!/"))))).getPath("/");
    }
}
