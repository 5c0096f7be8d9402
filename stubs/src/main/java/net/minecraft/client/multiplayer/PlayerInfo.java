// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        // enforceSecureChat is ignored here; the game keeps it for checking signed chat.
        this.profile = profile;
    }

    // No skin server is reachable, so every player wears the default skin their UUID selects.
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
