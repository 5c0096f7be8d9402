// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Unlike the game's Resource, no pack metadata can be read.
 */
public class Resource {
    private final String packId;
    private final Path file;

    public Resource(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    public String sourcePackId() { return packId; }

    public InputStream open() throws IOException { return Files.newInputStream(file); }

    public BufferedReader openAsReader() throws IOException { return Files.newBufferedReader(file, StandardCharsets.UTF_8); }
}
