// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte value : data) output.writeByte(value);
    }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public byte getElementType() { return TAG_BYTE; }
    @Override public int size() { return data.length; }
    @Override public ByteTag get(int index) { return ByteTag.valueOf(data[index]); }

    @Override public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override public void add(int index, ByteTag tag) {
        if (index < 0 || index > data.length) throw new IndexOutOfBoundsException(index);
        byte[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsByte();
        data = grown;
    }

    @Override public ByteTag remove(int index) {
        byte old = data[index];
        byte[] shrunk = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return ByteTag.valueOf(old);
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        data[index] = number.getAsByte();
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        add(index, ByteTag.valueOf(number.getAsByte()));
        return true;
    }

    @Override public void clear() { data = new byte[0]; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag other && Arrays.equals(data, other.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) builder.append(i == 0 ? "" : ",").append(data[i]).append("B");
        return builder.append(']').toString();
    }
}
