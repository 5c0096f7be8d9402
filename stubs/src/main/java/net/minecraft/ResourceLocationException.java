// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
