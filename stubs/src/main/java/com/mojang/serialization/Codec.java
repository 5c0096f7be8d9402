// Small working replacement for DataFixerUpper codecs (outside library, not served here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(value -> Pair.of(value, ops.empty()));
        }

        // Ignores prefix; DFU merges the string into it and fails on a non-empty one.
        @Override public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input)); }

        @Override public String toString() { return "String"; }
    };

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
}
