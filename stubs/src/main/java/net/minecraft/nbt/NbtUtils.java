// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    /** The world data version of Minecraft 1.21.1. */
    private static final int DATA_VERSION = 3955;

    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type INT[], but found " + (tag == null ? "END" : tag.getClass().getSimpleName()) + ".");
        }
        int[] data = array.getAsIntArray();
        if (data.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + data.length + ".");
        return new UUID((long) data[0] << 32 | data[1] & 0xFFFFFFFFL, (long) data[2] << 32 | data[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        // Always writes 3955, while Minecraft writes the running game's own data version.
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }
}
