// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized form (here the few calls the item codec needs).
package com.mojang.serialization;

public interface DynamicOps<T> {

    T emptyMap();

    T createString(String value);

    T createInt(int value);

    /** A copy of map with key set to value. */
    DataResult<T> mergeToMap(T map, String key, T value);

    DataResult<T> get(T input, String key);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);
}
