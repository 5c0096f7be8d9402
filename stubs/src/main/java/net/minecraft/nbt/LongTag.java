// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Always a new tag, unlike Minecraft, which reuses cached tags for small values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeLong(data); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongTag other && data == other.data; }
    @Override public int hashCode() { return Long.hashCode(data); }
    @Override public String toString() { return data + "L"; }
}
