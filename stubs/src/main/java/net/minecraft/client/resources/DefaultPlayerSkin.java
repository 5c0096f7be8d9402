// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

// The game's 18 built-in skins (nine characters, slim and wide arms); a UUID picks one by its hash.
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] DEFAULT_SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < DEFAULT_SKINS.length; i++) {
            PlayerSkin.Model model = i < NAMES.length ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
            String folder = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
            ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                    "textures/entity/player/" + folder + "/" + NAMES[i % NAMES.length] + ".png");
            DEFAULT_SKINS[i] = new PlayerSkin(texture, null, null, null, model, true);
        }
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }
}
