/*
 * Identifies who holds money: either a player or a company with a UUID, or the single id-less
 * state owner. The compact constructor ties whether an id is present to the type. save and load
 * round-trip this through the NBT keys "type" and "id". Ordering and toString share the text form
 * "TYPE:uuid", or just "STATE".
 */
package de.norvovex.kuronomics.economy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record EconomicOwner(EconomicOwner.Type type, UUID id) implements Comparable<EconomicOwner> {
    public enum Type { PLAYER, COMPANY, STATE }

    public static final EconomicOwner STATE = new EconomicOwner(Type.STATE, null);

    public EconomicOwner {
        Objects.requireNonNull(type);
        // Requires the id to be null exactly when the type is STATE. For example, PLAYER with a
        // null id throws, and STATE with any id throws.
        if ((id == null) != (type == Type.STATE)) {
            throw new IllegalArgumentException("Invalid economic owner");
        }
    }

    public static EconomicOwner player(UUID id) {
        return new EconomicOwner(Type.PLAYER, Objects.requireNonNull(id));
    }

    public static EconomicOwner company(UUID id) {
        return new EconomicOwner(Type.COMPANY, Objects.requireNonNull(id));
    }

    public static EconomicOwner personalOrState(UUID playerId) {
        return playerId == null ? STATE : player(playerId);
    }

    public boolean isPlayer() { return type == Type.PLAYER; }
    public boolean isCompany() { return type == Type.COMPANY; }

    public UUID playerId() {
        if (!isPlayer()) {
            throw new IllegalArgumentException("This economic owner is not a player");
        }
        return id;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", type.name());
        if (id != null) {
            tag.putUUID("id", id);
        }
        return tag;
    }

    public static EconomicOwner load(CompoundTag tag) {
        // valueOf throws IllegalArgumentException for any name that is not a Type constant.
        Type type = Type.valueOf(tag.getString("type"));
        return new EconomicOwner(type, type == Type.STATE ? null : tag.getUUID("id"));
    }

    @Override
    public int compareTo(EconomicOwner other) {
        // Compares the text forms, so owners sort by type name (COMPANY, then PLAYER, then STATE)
        // and UUIDs compare as strings rather than numerically.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return type + (id == null ? "" : ":" + id);
    }
}
