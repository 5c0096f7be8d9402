// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client;

public class KeyMapping {
    private final int key;

    public KeyMapping(String name, int keyCode, String category) {
        this.key = keyCode;
    }

    // Key codes are GLFW key codes; an unknown key (-1) never matches.
    public boolean matches(int keysym, int scancode) {
        // The scancode is ignored here, whereas Minecraft compares the scancode when the mapping
        // is bound to one.
        return keysym != -1 && keysym == key;
    }
}
