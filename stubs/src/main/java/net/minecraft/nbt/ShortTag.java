// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeShort(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ShortTag other && data == other.data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "s"; }
}
