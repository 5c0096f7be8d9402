// Small working replacement for DataFixerUpper codecs (outside library, not served here).
package com.mojang.serialization;

/** Reads and writes a value as fields of a map. */
public abstract class MapCodec<A> {
    /** A codec that has no fields and always gives the same value (blocks use it for codec()). */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return DataResult.success(value); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
            @Override public String toString() { return "UnitCodec[" + value + "]"; }
        };
    }

    /**
     * Takes a raw value, not DFU's MapLike; encode uses a prefix, not a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
}
