/*
 * Saves a whole player file on the server thread only after the queued financial writes are done.
 * save marks the player in a thread-local, waits for the writer and runs the server's own player
 * save through a mixin accessor. It then requires that writePlayerData ran during that save and
 * set the saved flag. On any failure it disconnects the player and rethrows. writePlayerData
 * writes compressed NBT to a temp file, forces it to disk and renames it over the player file
 * atomically. It then forces the directory, where the platform allows it, and fires the saving
 * event.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.economy.mixin.PlayerListSaveAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.EventHooks;

/** Coordinates financial writes before complete player-data replacement. */
public final class PlayerPersistence {
    /**
     * Identity of the player whose save is in progress on this thread, used by
     * financialSave(Player).
     */
    private static final ThreadLocal<ServerPlayer> financialSave = new ThreadLocal<>();
    /**
     * Set to true by writePlayerData, so save can tell whether the player file was actually
     * written.
     */
    private static final ThreadLocal<Boolean> saved = new ThreadLocal<>();

    public static boolean financialSave(Player player) {
        return financialSave.get() == player;
    }

    /** Runs vanilla complete-player persistence only after financial writes have finished. */
    public static void save(ServerPlayer player) {
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("Player save off server thread");
        }
        // Nested saves are refused because the thread-locals hold only one player at a time.
        if (financialSave.get() != null) {
            throw new IllegalStateException("Nested financial player save");
        }
        financialSave.set(player);
        saved.set(false);
        try {
            // Blocks the server thread until writes finish; a writer failure aborts the save
            // before the player file is touched.
            FinancialWriter.await(player.server);
            ((PlayerListSaveAccess) player.server.getPlayerList()).kuronomy$savePlayer(player);
            if (!saved.get()) {
                throw new IllegalStateException("Player inventory checkpoint was not saved");
            }
        } catch (RuntimeException failure) {
            // Players without a live connection are not disconnected, but the failure is still
            // rethrown.
            if (player.connection != null && player.connection.getConnection().isConnected()) {
                player.connection.disconnect(Component.literal(
                        "Your inventory could not be saved. Please reconnect after the server storage issue is resolved; your transaction will recover."));
            }
            throw failure;
        } finally {
            // Cleared in finally so no stale marker survives a failed save.
            financialSave.remove();
            saved.remove();
        }
    }

    /** Replaces the standard player file only after every byte is durable. */
    public static void writePlayerData(ServerPlayer player, File directory) {
        Path temporary = null;
        try {
            Path root = directory.toPath();
            Files.createDirectories(root);
            // The temp file is made in the target directory so the later move can be an atomic
            // rename within one file system.
            temporary = Files.createTempFile(root, player.getStringUUID() + "-financial-", ".dat");
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // Serialized in memory first; the loop is needed because a channel write may
                // accept only part of the buffer.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                NbtIo.writeCompressed(tag, bytes);
                ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Flushes content and metadata before the rename, so the replaced file is never
                // partly written.
                channel.force(true);
            }
            // With an atomic replace, readers see either the old file or the new one.
            Files.move(temporary, root.resolve(player.getStringUUID() + ".dat"),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Cleared so finally does not delete the file that now has the final name.
            temporary = null;
            // Forcing the directory makes the rename durable; it is skipped on Windows, where a
            // directory cannot be opened as a channel.
            if (!System.getProperty("os.name", "").startsWith("Windows")) {
                try (FileChannel channel = FileChannel.open(root, StandardOpenOption.READ)) {
                    channel.force(true);
                }
            }
            EventHooks.firePlayerSavingEvent(player, directory, player.getStringUUID());
            saved.set(true);
        } catch (IOException failure) {
            // Wrapped as unchecked so save's catch disconnects the player and rethrows it.
            throw new IllegalStateException("Player inventory checkpoint failed; transaction remains pending", failure);
        } finally {
            if (temporary != null) {
                try {
                    // A failed cleanup is ignored so it cannot hide the original exception.
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private PlayerPersistence() {
    }
}
