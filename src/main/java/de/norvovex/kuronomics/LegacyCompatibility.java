/*
 * Keeps the legacy namespace strings in one place.
 */
package de.norvovex.kuronomics;

import net.minecraft.resources.ResourceLocation;

/** Identifiers and keys in the legacy "kuronomy" namespace. */
public final class LegacyCompatibility {
    public static final String MOD_ID = "kuronomy";
    public static final String LEDGER = "kuronomy_economy";
    public static final String PLAYER_ATTACHMENT = "kuronomy:player_variables";

    private LegacyCompatibility() {
    }

    /**
     * Builds a ResourceLocation in the legacy namespace; an invalid path makes
     * fromNamespaceAndPath throw.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
