// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

/** Limits how many bytes and how deep a read may go. */
public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, Tag.MAX_DEPTH); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH); }

    public void accountBytes(long bytesPerItem, long items) { accountBytes(bytesPerItem * items); }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + " + bytes
                    + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        if (depth <= 0) throw new NbtAccounterException("NBT-Accounter tried to pop stack-depth at top-level");
        depth--;
    }
}
