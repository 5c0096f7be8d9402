// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Named-root binary NBT (big-endian, modified UTF-8), gzip for the compressed forms. */
public class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.flush();
        out.close();
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        // Rejects a non-compound root before reading its name, while Minecraft first reads the
        // name and the whole payload and then throws the same IOException.
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readTagPayload(type, input, accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    /** Network form: the id, then the payload, no name. */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readTagPayload(type, input, accounter);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    /**
     * Bad ids and truncated input throw IOException here, while Minecraft wraps such failures in
     * an unchecked ReportedNbtException.
     */
    static Tag readTagPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END: accounter.accountBytes(8L); return EndTag.INSTANCE;
            case Tag.TAG_BYTE: accounter.accountBytes(9L); return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(10L); return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: accounter.accountBytes(12L); return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(16L); return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(12L); return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(16L); return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                accounter.accountBytes(24L);
                int size = input.readInt();
                accounter.accountBytes(1L, size);
                byte[] data = new byte[size];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                accounter.accountBytes(36L);
                String data = input.readUTF();
                accounter.accountBytes(2L, data.length());
                return StringTag.valueOf(data);
            }
            case Tag.TAG_LIST: return ListTag.read(input, accounter);
            case Tag.TAG_COMPOUND: return CompoundTag.read(input, accounter);
            case Tag.TAG_INT_ARRAY: {
                accounter.accountBytes(24L);
                int size = input.readInt();
                accounter.accountBytes(4L, size);
                int[] data = new int[size];
                for (int i = 0; i < size; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                accounter.accountBytes(24L);
                int size = input.readInt();
                accounter.accountBytes(8L, size);
                long[] data = new long[size];
                for (int i = 0; i < size; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
