// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {}

    // Each as Java's narrowing or widening of the number; FloatTag and DoubleTag floor to the integer types.
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    public abstract Number getAsNumber();
}
