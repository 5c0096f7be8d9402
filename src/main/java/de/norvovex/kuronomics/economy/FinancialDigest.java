/*
 * Builds a SHA-256 hash tree over an NBT tag, reusing nodes from the previous tree wherever a tag
 * is the same object instance. A compound's hash covers its tag id, key count, sorted keys and
 * child hashes. A list's hash covers its size and item hashes, and other tags hash their
 * serialized bytes. In version 2, list items are leaves hashed with FinancialJournal.hash. Version
 * 3 recurses into the items of any "companies" list, so each company gets its own subtree.
 */
package de.norvovex.kuronomics.economy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class FinancialDigest {
    /**
     * fields is filled only for compounds and items only for lists. expanded marks a list whose
     * items were recursed into rather than hashed whole.
     */
    record Node(Tag tag, byte[] hash, Map<String, Node> fields, List<Node> items, int version,
                boolean expanded) {}

    static Node tree(Tag tag, Node previous) throws IOException {
        return tree(tag, previous, 2, false);
    }

    static Node tree3(Tag tag, Node previous) throws IOException {
        return tree(tag, previous, 3, false);
    }

    private static Node tree(Tag tag, Node previous, int version, boolean expanded)
            throws IOException {
        // A previous tree built under a different version is never reused.
        if (previous != null && previous.version() != version) {
            previous = null;
        }
        // Reuse is decided by object identity. This holds only if changed tags are replaced by new
        // objects rather than edited in place.
        if (previous != null && previous.tag() == tag && previous.expanded() == expanded) {
            return previous;
        }
        MessageDigest digest = sha256();
        Map<String, Node> fields = Map.of();
        List<Node> items = List.of();
        try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            out.writeByte(tag.getId());
            if (tag instanceof CompoundTag compound) {
                String[] keys = compound.getAllKeys().toArray(String[]::new);
                // Sorting the keys makes the hash independent of the compound's map iteration
                // order.
                Arrays.sort(keys);
                out.writeInt(keys.length);
                HashMap<String, Node> result = new HashMap<>();
                for (String key : keys) {
                    Tag child = compound.get(key);
                    Node childNode = tree(child, previous == null ? null : previous.fields().get(key), version,
                            version >= 3 && key.equals("companies") && child instanceof ListTag);
                    result.put(key, childNode);
                    out.writeUTF(key);
                    out.write(childNode.hash());
                }
                fields = Map.copyOf(result);
            } else if (tag instanceof ListTag list) {
                out.writeInt(list.size());
                ArrayList<Node> result = new ArrayList<>(list.size());
                List<Node> previousItems = previous == null ? List.of() : previous.items();
                // Identity reuse preserves unchanged subtrees when list elements shift.
                IdentityHashMap<Tag, Node> shifted = null;
                // The fast path matches by index. On the first miss, an identity map of all
                // previous items is built once. Example: previous [A,B,C] and now [X,A,B,C] makes
                // X a new node, while A, B and C are found by identity.
                for (int i = 0; i < list.size(); i++) {
                    Tag child = list.get(i);
                    Node candidate = i < previousItems.size() ? previousItems.get(i) : null;
                    if (candidate == null || candidate.tag() != child) {
                        if (shifted == null) {
                            shifted = new IdentityHashMap<>();
                            for (Node old : previousItems) {
                                shifted.put(old.tag(), old);
                            }
                        }
                        candidate = shifted.get(child);
                    }
                    Node childNode;
                    if (expanded) {
                        childNode = tree(child, candidate, version, false);
                    } else {
                        // A non-expanded list item is either reused whole or hashed as a leaf with
                        // no children.
                        childNode = candidate != null ? candidate
                                : new Node(child, FinancialJournal.hash(child), Map.of(), List.of(), version, false);
                    }
                    result.add(childNode);
                    out.write(childNode.hash());
                }
                items = List.copyOf(result);
            } else {
                tag.write(out);
            }
        }
        // Called after the stream closes, so the hash covers exactly the bytes written above.
        return new Node(tag, digest.digest(), fields, items, version, expanded);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // The Java platform requires SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    private FinancialDigest() {}
}
