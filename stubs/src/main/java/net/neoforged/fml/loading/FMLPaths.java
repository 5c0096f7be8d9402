// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    /**
     * Until loadAbsolutePaths runs, the paths resolve under a run folder in the working directory,
     * whereas NeoForge sets the game folder at launch.
     */
    private static volatile Path root = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath;
        try {
            for (FMLPaths path : values()) Files.createDirectories(path.get());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public Path get() { return root.resolve(relative).toAbsolutePath().normalize(); }
}
