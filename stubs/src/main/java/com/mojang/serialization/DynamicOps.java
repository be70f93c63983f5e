// Stand-in for DataFixerUpper's DynamicOps: how a codec reads and builds one data format.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T emptyMap();

    T createNumeric(Number value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The value under key in a map, or an error if input is not a map or has no such key. */
    DataResult<T> get(T input, String key);

    /** A map equal to map with key set to value. */
    T set(T map, String key, T value);
}
