// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }

    static ListTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            accounter.accountBytes(37L);
            byte type = input.readByte();
            int size = input.readInt();
            if (type == TAG_END && size > 0) throw new IOException("Missing type on ListTag");
            accounter.accountBytes(4L, size);
            List<Tag> list = new ArrayList<>(Math.min(size, 512));
            for (int i = 0; i < size; i++) list.add(NbtIo.readTagPayload(type, input, accounter));
            return new ListTag(list, type);
        } finally {
            accounter.popDepth();
        }
    }

    @Override public void write(DataOutput output) throws IOException {
        type = list.isEmpty() ? TAG_END : list.get(0).getId();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override public byte getId() { return TAG_LIST; }
    @Override public byte getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public Tag get(int index) { return list.get(index); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override public Tag set(int index, Tag tag) {
        Tag old = get(index);
        if (!setTag(index, tag)) throw mismatch(tag);
        return old;
    }

    @Override public void add(int index, Tag tag) {
        if (!addTag(index, tag)) throw mismatch(tag);
    }

    @Override public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!updateType(tag)) return false;
        list.set(index, tag);
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!updateType(tag)) return false;
        list.add(index, tag);
        return true;
    }

    private boolean updateType(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) { type = tag.getId(); return true; }
        return type == tag.getId();
    }

    private UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException(String.format(Locale.ROOT, "Trying to add tag of type %d to list of %d", tag.getId(), type));
    }

    @Override public void clear() { list.clear(); type = TAG_END; }

    @Override public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) copied.add(tag.copy());
        return new ListTag(copied, type);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag other && list.equals(other.list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) builder.append(i == 0 ? "" : ",").append(list.get(i));
        return builder.append(']').toString();
    }
}
