/*
 * Keeps one NBT data file crash-safe. Each change is first appended to a journal and forced to
 * disk, either as a full snapshot or as a hash-checked patch. The journal is later folded back
 * into the data file by a checkpoint, or by recovery when the next instance or recoverDirectory
 * runs. The instance holds the journal channel, its byte length, and the last appended state with
 * its digest tree; appendOwned advances all of them together, and every patch names the hash of
 * the state it starts from. A checkpoint runs as capture, prepare and publish, and only prepare
 * leaves the journal fields untouched.
 */
package de.norvovex.kuronomics.economy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Write-ahead journal beside one {@code <key>.dat}. The file {@code <key>.dat.journal} is an 8-byte
 * header followed by records {@code int length | byte kind | [32-byte base hash] | 32-byte result
 * hash | NBT | int CRC32C}; the CRC covers length and body. A snapshot record replaces the state,
 * a patch record applies to the state whose hash it names. Hashes are FinancialDigest version-3
 * trees of the whole root. Checkpoints write the {@code .dat} as the game's gzip NBT.
 */
public final class FinancialJournal {
    /**
     * MAGIC and VERSION make up the 8-byte header; read refuses any other pair instead of guessing
     * at the layout.
     */
    private static final int MAGIC = 0x4B4A4E4C, VERSION = 1, HEADER = 8, HASH = 32;
    private static final byte SNAPSHOT = 0, PATCH = 1;
    /**
     * This is the smallest body appendOwned can produce; a length field below it cannot start a
     * record and goes through the torn-tail check in read.
     */
    private static final int MIN_BODY = 1 + HASH + 4;
    /**
     * 8L << 20 is 8,388,608 bytes; needsCheckpoint turns true once the journal, header included,
     * reaches it.
     */
    private static final long CHECKPOINT_BYTES = 8L << 20;
    private static final String JOURNAL = ".journal", STAGED = ".checkpoint.tmp", REWRITE = ".journal.tmp";

    /** The latest appended state and the journal length it covers; the tags are owned and never change. */
    record Checkpoint(CompoundTag state, long position) {}

    /**
     * A staged checkpoint file and the journal length whose records it already contains.
     */
    record Prepared(Path staged, long position) {}

    /**
     * One decoded record: base is null for a snapshot and is otherwise the hash the patch must
     * start from; result is the hash after the record.
     */
    private record Entry(CompoundTag tag, byte[] base, byte[] result) {}

    private final Path file, journal, staged, rewrite;
    /**
     * Open for reading and writing while this instance has a journal; null before the first append
     * and after a checkpoint deletes the journal.
     */
    private FileChannel channel;
    /** Journal length in bytes; 0 while no journal file exists. */
    private long size;
    /**
     * The last appended snapshot and its digest tree. Both are null until the first append, so the
     * first record of every instance is a full snapshot.
     */
    private CompoundTag state;
    private FinancialDigest.Node node;

    FinancialJournal(Path file) throws IOException {
        this.file = file;
        this.journal = sibling(file, JOURNAL);
        this.staged = sibling(file, STAGED);
        this.rewrite = sibling(file, REWRITE);
        // Evidence left by an earlier instance is folded into the .dat first, so this one appends
        // to no torn tail.
        recover(file);
    }

    /**
     * Returns once the record is forced to disk. The update's tags are kept, not copied. With
     * fullSnapshot the whole snapshot is stored even when a patch is available.
     */
    void appendOwned(FinancialUpdate update, boolean fullSnapshot) throws IOException {
        CompoundTag snapshot = update.snapshot();
        FinancialDigest.Node next = FinancialDigest.tree3(snapshot, node);
        // A patch is used only when the update was built from exactly the object last appended
        // (identity, not equality), so that its base hash is node's hash; in every other case a
        // snapshot is written.
        CompoundTag patch = fullSnapshot || state == null || update.base() != state ? null : update.patch();
        // A patch that would not replay to the snapshot is never stored; the snapshot is.
        if (patch != null && !Arrays.equals(FinancialDigest.tree3(apply(state, patch), next).hash(), next.hash())) {
            patch = null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(patch == null ? SNAPSHOT : PATCH);
        if (patch != null) out.write(node.hash());
        out.write(next.hash());
        NbtIo.write(patch == null ? snapshot : patch, out);
        out.writeInt(0);
        byte[] record = bytes.toByteArray();
        // The length excludes itself and the CRC, so a 100-byte record stores 92, and the CRC then
        // covers bytes 0 to 95: the length field and the body.
        ByteBuffer buffer = ByteBuffer.wrap(record).putInt(0, record.length - 8);
        buffer.putInt(record.length - 4, checksum(record, 0, record.length - 4));
        // The journal file is created by the first append, so an instance that never writes leaves
        // none behind.
        if (channel == null) open();
        write(channel, buffer, size);
        // Forced before size, state and node move on, so a failed write or force leaves them
        // describing the last durable record, and the next append writes at the same offset.
        channel.force(true);
        size += record.length;
        state = snapshot;
        node = next;
    }

    boolean needsCheckpoint() {
        return size >= CHECKPOINT_BYTES;
    }

    Checkpoint captureCheckpoint() {
        return new Checkpoint(state, size);
    }

    /** Stages the captured state off the writer thread; reads nothing but the capture. */
    Prepared prepareCheckpoint(Checkpoint checkpoint) throws IOException {
        try {
            stage(checkpoint.state(), staged);
        } catch (IOException failure) {
            // A partial staged file is removed so it can never be renamed over the .dat; recover
            // also deletes any that a crash leaves behind.
            Files.deleteIfExists(staged);
            throw failure;
        }
        return new Prepared(staged, checkpoint.position());
    }

    /**
     * Moves the staged state over the .dat, then drops the records it covers. A crash between the
     * two steps is safe: recovery resumes after the record whose result is the .dat.
     */
    void publishCheckpoint(Prepared prepared) throws IOException {
        replace(prepared.staged(), file);
        // No record was appended after the capture, so the .dat now holds everything and the
        // journal can simply be removed.
        if (prepared.position() >= size) {
            close();
            Files.delete(journal);
            syncDirectory(journal.getParent());
            size = 0;
            return;
        }
        // These are the records appended after the capture; toIntExact throws instead of
        // truncating when they exceed an int's range.
        ByteBuffer kept = ByteBuffer.allocate(Math.toIntExact(size - prepared.position()));
        while (kept.hasRemaining()) {
            if (channel.read(kept, prepared.position() + kept.position()) < 0) throw new IOException("Journal shrank: " + journal);
        }
        // The shortened journal is built in a temporary file and forced, then renamed over the old
        // one, so a crash leaves either the whole old journal or the complete new one.
        try (FileChannel out = FileChannel.open(rewrite, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            write(out, header(), 0);
            write(out, kept.flip(), HEADER);
            out.force(true);
        }
        // The old channel refers to the file that is about to be replaced, so it is closed first
        // and a new channel is opened on the renamed journal.
        close();
        replace(rewrite, journal);
        channel = FileChannel.open(journal, StandardOpenOption.READ, StandardOpenOption.WRITE);
        size = HEADER + kept.limit();
    }

    /** Synchronous checkpoint for close: afterwards the .dat holds everything and no journal is left. */
    void checkpoint() throws IOException {
        // Either nothing was appended by this instance or there is no journal, so there is nothing
        // to fold in.
        if (state == null || size == 0) return;
        publishCheckpoint(prepareCheckpoint(captureCheckpoint()));
    }

    /** Folds every journal in the folder into its .dat before any data is loaded. */
    public static void recoverDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) return;
        // A TreeSet merges the several leftovers of one file into a single entry and recovers the
        // files in name order; x.dat.journal and x.dat.checkpoint.tmp both map to x.dat.
        Set<Path> files = new TreeSet<>();
        try (Stream<Path> listed = Files.list(directory)) {
            for (Path path : (Iterable<Path>) listed::iterator) {
                String name = path.getFileName().toString();
                for (String suffix : List.of(JOURNAL, STAGED, REWRITE)) {
                    if (name.endsWith(".dat" + suffix)) {
                        files.add(path.resolveSibling(name.substring(0, name.length() - suffix.length())));
                    }
                }
            }
        }
        for (Path file : files) recover(file);
    }

    /** A patch that apply turns base back into snapshot; sub-tags the two share by identity are skipped. */
    static CompoundTag diff(CompoundTag base, CompoundTag snapshot) {
        // Example: base {a:1, b:{x:1}} and snapshot {a:2, b:{x:1, y:2}} give {set:{a:2},
        // patch:{b:{set:{y:2}}}}. A sub-tag whose diff is empty is left out.
        CompoundTag set = new CompoundTag(), nested = new CompoundTag(), lists = new CompoundTag(), patch = new CompoundTag();
        ListTag removed = new ListTag();
        for (String key : base.getAllKeys()) {
            if (!snapshot.contains(key)) removed.add(StringTag.valueOf(key));
        }
        for (String key : snapshot.getAllKeys()) {
            Tag before = base.get(key), after = snapshot.get(key);
            // Identity is tested first, so sub-tags carried over unchanged need no comparison; a
            // key missing from base has before null and ends up in set.
            if (before == after) continue;
            if (before instanceof CompoundTag from && after instanceof CompoundTag to) {
                CompoundTag changed = diff(from, to);
                if (!changed.isEmpty()) nested.put(key, changed);
            } else if (before instanceof ListTag from && after instanceof ListTag to) {
                CompoundTag changed = diffList(from, to);
                if (changed != null) lists.put(key, changed);
            } else if (!after.equals(before)) {
                set.put(key, after);
            }
        }
        if (!removed.isEmpty()) patch.put("remove", removed);
        if (!set.isEmpty()) patch.put("set", set);
        if (!nested.isEmpty()) patch.put("patch", nested);
        if (!lists.isEmpty()) patch.put("list", lists);
        return patch;
    }

    /**
     * Elements are taken from the base by identity, or by value at the same index; the rest are
     * stored. Null when the list is unchanged.
     */
    private static CompoundTag diffList(ListTag base, ListTag snapshot) {
        IdentityHashMap<Tag, Integer> indices = new IdentityHashMap<>();
        // putIfAbsent keeps the first index when the same tag object appears twice.
        for (int i = 0; i < base.size(); i++) indices.putIfAbsent(base.get(i), i);
        int[] keep = new int[snapshot.size()];
        ListTag added = new ListTag();
        boolean unchanged = base.size() == snapshot.size();
        for (int i = 0; i < keep.length; i++) {
            Tag item = snapshot.get(i);
            Integer index = indices.get(item);
            // Equal values are matched only at the same index. Example: base [A, B, C] and
            // snapshot [C, A, D], where C and A are the same objects and D is new, give keep [2,
            // 0, -1] and add [D].
            if (index == null && i < base.size() && item.equals(base.get(i))) index = i;
            keep[i] = index == null ? -1 : index;
            if (index == null) added.add(item);
            unchanged &= keep[i] == i;
        }
        if (unchanged) return null;
        CompoundTag patch = new CompoundTag();
        patch.putIntArray("keep", keep);
        patch.put("add", added);
        return patch;
    }

    /** SHA-256 of a whole tag; the tree sorts compound keys, so map order does not matter. */
    static byte[] hash(Tag tag) throws IOException {
        return FinancialDigest.tree(tag, null).hash();
    }

    /** Builds a new tree; unchanged sub-tags of base are shared, never copied or modified. */
    private static CompoundTag apply(CompoundTag base, CompoundTag patch) {
        CompoundTag result = new CompoundTag();
        // Only the top-level map is copied; its values are the base's own tags, so the result
        // shares them and a later diff can skip them by identity.
        for (String key : base.getAllKeys()) result.put(key, base.get(key));
        // Removals come first, then whole replacements, then nested patches, then list patches,
        // and each reads from base, not from the partial result.
        for (Tag key : patch.getList("remove", Tag.TAG_STRING)) result.remove(key.getAsString());
        CompoundTag set = patch.getCompound("set"), nested = patch.getCompound("patch"), lists = patch.getCompound("list");
        for (String key : set.getAllKeys()) result.put(key, set.get(key));
        // A nested patch for a key that is missing from base, or that is not a compound there,
        // fails with a runtime exception; in recover that becomes an IOException.
        for (String key : nested.getAllKeys()) result.put(key, apply((CompoundTag) base.get(key), nested.getCompound(key)));
        for (String key : lists.getAllKeys()) {
            ListTag from = (ListTag) base.get(key), added = (ListTag) lists.getCompound(key).get("add"), list = new ListTag();
            int next = 0;
            // Each -1 in keep takes the next unused element of added, in order; every other entry
            // takes the base element at that index.
            for (int index : lists.getCompound(key).getIntArray("keep")) list.add(index < 0 ? added.get(next++) : from.get(index));
            if (next != added.size()) throw new IllegalArgumentException("List patch leaves elements unused: " + key);
            result.put(key, list);
        }
        return result;
    }

    /**
     * Replays the complete records over the .dat, writes the result atomically and only then
     * removes the journal. Anything that does not continue from the stored state is refused.
     */
    private static void recover(Path file) throws IOException {
        Path journal = sibling(file, JOURNAL);
        // The journal still holds every record that staged and rewrite files were made from,
        // because it is replaced or deleted only after them, so these leftovers are simply
        // dropped.
        Files.deleteIfExists(sibling(file, STAGED));
        Files.deleteIfExists(sibling(file, REWRITE));
        if (!Files.exists(journal)) return;
        List<Entry> entries = read(journal);
        CompoundTag stored = Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        CompoundTag state = stored;
        FinancialDigest.Node node = stored == null ? null : FinancialDigest.tree3(stored, null);
        // A checkpoint replaces the .dat before it drops the records it covers, so replay resumes
        // after the last record whose result is the stored state.
        int first = 0;
        for (int i = 0; node != null && i < entries.size(); i++) {
            // The last match wins. Example: results r1, r2 and r3 with the .dat hashing to r2 give
            // first = 2, so only r3 is replayed.
            if (Arrays.equals(entries.get(i).result(), node.hash())) first = i + 1;
        }
        try {
            for (Entry entry : entries.subList(first, entries.size())) {
                if (entry.base() != null) {
                    if (node == null || !Arrays.equals(entry.base(), node.hash())) {
                        throw new IOException("Journal patch does not continue from the stored state: " + journal);
                    }
                    state = apply(state, entry.tag());
                } else {
                    state = entry.tag();
                }
                node = FinancialDigest.tree3(state, node);
                if (!Arrays.equals(node.hash(), entry.result())) {
                    throw new IOException("Journal record does not reproduce its recorded state: " + journal);
                }
            }
        } catch (RuntimeException malformed) {
            throw new IOException("Journal record cannot be applied: " + journal, malformed);
        }
        // Identity check: when every record was already covered, the .dat is left untouched and
        // only the journal is removed.
        if (state != stored) {
            Path staged = sibling(file, STAGED);
            stage(state, staged);
            replace(staged, file);
        }
        // This runs only after the replayed state is durably in the .dat, so a crash before this
        // point just repeats the recovery.
        Files.delete(journal);
        syncDirectory(journal.getParent());
    }

    private static List<Entry> read(Path journal) throws IOException {
        byte[] bytes = Files.readAllBytes(journal);
        List<Entry> entries = new ArrayList<>();
        // A header cut short means the journal was being created and holds no record yet.
        if (bytes.length < HEADER) return entries;
        ByteBuffer in = ByteBuffer.wrap(bytes);
        if (in.getInt(0) != MAGIC || in.getInt(4) != VERSION) throw new IOException("Unknown journal format: " + journal);
        int position = HEADER;
        while (position < bytes.length) {
            int remaining = bytes.length - position;
            // Fewer than four bytes left cannot hold a length; -1 sends them into the torn-tail
            // check below.
            int length = remaining >= 4 ? in.getInt(position) : -1;
            long end = position + 8L + length;
            if (length < MIN_BODY || end > bytes.length
                    || checksum(bytes, position, length + 4) != in.getInt((int) end - 4)) {
                // Only the append in flight at a crash can be torn: it runs to the end of the
                // file, or the file system left zeros behind it.
                if (end >= bytes.length || zeros(bytes, position)) break;
                throw new IOException("Journal record at byte " + position + " is damaged: " + journal);
            }
            entries.add(entry(bytes, position + 4, length, journal));
            position = (int) end;
        }
        return entries;
    }

    private static Entry entry(byte[] bytes, int offset, int length, Path journal) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
        byte kind = in.readByte();
        if (kind != SNAPSHOT && kind != PATCH) throw new IOException("Unknown journal record kind " + kind + ": " + journal);
        byte[] base = kind == PATCH ? in.readNBytes(HASH) : null;
        byte[] result = in.readNBytes(HASH);
        try {
            return new Entry(NbtIo.read(in, NbtAccounter.unlimitedHeap()), base, result);
        } catch (RuntimeException malformed) {
            throw new IOException("Journal record is malformed: " + journal, malformed);
        }
    }

    private void open() throws IOException {
        // CREATE_NEW fails if a journal already exists; the constructor's recovery and a
        // checkpoint's deletion leave none before this call.
        channel = FileChannel.open(journal, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE);
        write(channel, header(), 0);
        // The header and the new directory entry are forced before any record, so a crash leaves
        // at most a short header, which read treats as empty.
        channel.force(true);
        syncDirectory(journal.getParent());
        size = HEADER;
    }

    private void close() throws IOException {
        if (channel != null) channel.close();
        channel = null;
    }

    private static ByteBuffer header() {
        return ByteBuffer.allocate(HEADER).putInt(MAGIC).putInt(VERSION).flip();
    }

    private static void write(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) position += channel.write(buffer, position);
    }

    /** Writes the state in the game's own format and forces it before anything may rename it. */
    private static void stage(CompoundTag state, Path staged) throws IOException {
        NbtIo.writeCompressed(state, staged);
        try (FileChannel channel = FileChannel.open(staged, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    private static void replace(Path source, Path target) throws IOException {
        // ATOMIC_MOVE makes readers see either the old target or the complete source, and the
        // folder sync makes the rename itself survive a crash.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        syncDirectory(target.getParent());
    }

    private static void syncDirectory(Path directory) throws IOException {
        // Windows cannot open a directory as a channel.
        if (System.getProperty("os.name", "").startsWith("Windows")) return;
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private static Path sibling(Path file, String suffix) {
        return file.resolveSibling(file.getFileName() + suffix);
    }

    private static int checksum(byte[] bytes, int offset, int length) {
        CRC32C crc = new CRC32C();
        crc.update(bytes, offset, length);
        return (int) crc.getValue();
    }

    /**
     * Used only past a failed record, to tell the zero fill a file system leaves from real damage.
     */
    private static boolean zeros(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] != 0) return false;
        }
        return true;
    }
}
