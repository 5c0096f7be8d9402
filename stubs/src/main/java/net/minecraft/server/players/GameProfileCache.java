// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

/** Names and ids of players seen on this server, kept in usercache.json. */
public class GameProfileCache {
    private final Map<String, GameProfile> profilesByName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> profilesByUUID = new LinkedHashMap<>();
    private final File file;

    public GameProfileCache(File file) {
        this.file = file;
        load();
    }

    public synchronized void add(GameProfile profile) {
        GameProfile old = profilesByUUID.put(profile.getId(), profile);
        if (old != null) profilesByName.remove(old.getName().toLowerCase(Locale.ROOT));
        profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        save();
    }

    /**
     * Only names already cached are found; the game's cache looks unknown or expired names up
     * through its profile repository.
     */
    public synchronized Optional<GameProfile> get(String name) {
        return Optional.ofNullable(profilesByName.get(name.toLowerCase(Locale.ROOT)));
    }

    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profilesByUUID.get(id)); }

    private void load() {
        if (!file.isFile()) return;
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                GameProfile profile = new GameProfile(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString());
                profilesByUUID.put(profile.getId(), profile);
                profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
            }
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Failed to load profile cache {}", file, exception);
        }
    }

    /**
     * Each entry holds only name and uuid; the game's file also stores an expiry per entry and
     * keeps only the 1000 most recently used profiles.
     */
    public synchronized void save() {
        JsonArray entries = new JsonArray();
        for (GameProfile profile : profilesByUUID.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", profile.getName());
            entry.addProperty("uuid", profile.getId().toString());
            entries.add(entry);
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            Files.writeString(file.toPath(), entries.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Failed to save profile cache {}", file, exception);
        }
    }
}
