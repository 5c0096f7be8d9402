// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** Chunk storage of one level: each chunk's NBT in region/c.<x>.<z>.dat (gzip). */
public class ChunkMap {
    private static final Pattern CHUNK_FILE = Pattern.compile("c\\.(-?\\d+)\\.(-?\\d+)\\.dat");
    final ServerLevel level;
    private final Path regionFolder;

    public ChunkMap(ServerLevel level, Path storageFolder) {
        this.level = level;
        this.regionFolder = storageFolder.resolve("region");
    }

    /**
     * One gzip file per chunk, written synchronously behind an already-completed future; the game
     * packs 32 by 32 chunks into each region .mca file and writes through a background worker.
     */
    private Path file(ChunkPos pos) { return regionFolder.resolve("c." + pos.x + "." + pos.z + ".dat"); }

    public synchronized CompletableFuture<?> write(ChunkPos pos, CompoundTag tag) {
        try {
            Files.createDirectories(regionFolder);
            Path temporary = Files.createTempFile(regionFolder, "c." + pos.x + "." + pos.z + "-", ".tmp");
            NbtIo.writeCompressed(tag, temporary);
            Files.move(temporary, file(pos), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return CompletableFuture.completedFuture(null);
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    public synchronized List<ChunkPos> storedChunks() {
        if (!Files.isDirectory(regionFolder)) return List.of();
        try (Stream<Path> files = Files.list(regionFolder)) {
            return files.map(file -> CHUNK_FILE.matcher(file.getFileName().toString())).filter(Matcher::matches)
                    .map(match -> new ChunkPos(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)))).toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public synchronized CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.isRegularFile(file)) return CompletableFuture.completedFuture(Optional.empty());
        try {
            return CompletableFuture.completedFuture(Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }
}
