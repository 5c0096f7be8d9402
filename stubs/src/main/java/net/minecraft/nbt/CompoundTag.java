// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;

    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public CompoundTag() { this(new HashMap<>()); }

    static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            accounter.accountBytes(48L);
            Map<String, Tag> tags = new HashMap<>();
            byte type;
            while ((type = input.readByte()) != TAG_END) {
                String key = input.readUTF();
                accounter.accountBytes(28L + 2L * key.length());
                Tag tag = NbtIo.readTagPayload(type, input, accounter);
                if (tags.put(key, tag) == null) accounter.accountBytes(36L);
            }
            return new CompoundTag(tags);
        } finally {
            accounter.popDepth();
        }
    }

    @Override public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag tag = entry.getValue();
            output.writeByte(tag.getId());
            if (tag.getId() == TAG_END) continue;
            output.writeUTF(entry.getKey());
            tag.write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Nullable public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putUUID(String key, UUID value) { tags.put(key, NbtUtils.createUUID(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

    @Nullable public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of this type; type 99 matches any number. */
    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) { return NbtUtils.loadUUID(get(key)); }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag number ? number : null; }

    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0.0F : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return tags.get(key) instanceof StringTag string ? string.getAsString() : ""; }
    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag array ? array.getAsByteArray() : new byte[0]; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag array ? array.getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag(); }

    /** The list under the key, or a new empty list when missing or holding another element type. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    /** Copies the other tag's entries in, merging nested compounds key by key. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag source && tags.get(entry.getKey()) instanceof CompoundTag target) target.merge(source);
            else put(entry.getKey(), value.copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> copied = new HashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag other && tags.equals(other.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder("{");
        for (String key : keys) {
            if (builder.length() > 1) builder.append(',');
            builder.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return builder.append('}').toString();
    }
}
