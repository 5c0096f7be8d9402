// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.EventHooks;

public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    public void save(Player player) {
        try {
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            Path dir = playerDir.toPath();
            Files.createDirectories(dir);
            Path temporary = Files.createTempFile(dir, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, temporary);
            Path target = dir.resolve(player.getStringUUID() + ".dat");
            if (Files.exists(target)) Files.copy(target, dir.resolve(player.getStringUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            EventHooks.firePlayerSavingEvent(player, playerDir, player.getStringUUID());
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Failed to save player data for {}", player.getName().getString(), exception);
        }
    }

    public Optional<CompoundTag> load(Player player) {
        File file = new File(playerDir, player.getStringUUID() + ".dat");
        if (!file.isFile()) return Optional.empty();
        try {
            // No data fixing and no player loading event here; Minecraft upgrades old tags first,
            // and NeoForge fires a loading event.
            CompoundTag tag = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            player.load(tag);
            return Optional.of(tag);
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Failed to load player data for {}", player.getName().getString(), exception);
            return Optional.empty();
        }
    }
}
