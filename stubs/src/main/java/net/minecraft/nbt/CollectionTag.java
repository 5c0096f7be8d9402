// Stand-in for Minecraft 1.21.1 NBT (host game, not available here): reads and writes real NBT.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public CollectionTag() {}

    @Override public abstract T set(int index, T tag);
    @Override public abstract void add(int index, T tag);
    @Override public abstract T remove(int index);

    /** Sets the element when its type fits this collection; false otherwise. */
    public abstract boolean setTag(int index, Tag tag);

    /** Inserts the element when its type fits this collection; false otherwise. */
    public abstract boolean addTag(int index, Tag tag);

    public abstract byte getElementType();
}
