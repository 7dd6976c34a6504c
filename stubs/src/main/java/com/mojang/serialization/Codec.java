// Stand-in for DataFixerUpper's Codec: encodes a value to, and decodes it from, any DynamicOps form.
package com.mojang.serialization;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
