// Stand-in for DataFixerUpper's MapCodec: a codec for one or more fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads this codec's fields from the map input. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** Adds this codec's fields for value to map and returns the new map. */
    public abstract <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, ops.emptyMap());
            }
        };
    }

    static <A> MapCodec<A> field(Codec<A> codec, String name, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                DataResult<T> value = ops.get(input, name);
                // Here and in optionalField, get fails the same way for an absent key and for a
                // non-map input, so a non-map decodes as the default or as empty; DataFixerUpper
                // rejects a non-map input before any field is read.
                if (value.isError()) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value.getOrThrow()).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map) {
                if (optional && java.util.Objects.equals(value, defaultValue)) {
                    return DataResult.success(map);
                }
                return codec.encodeStart(ops, value).map(v -> ops.set(map, name, v));
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(Codec<A> codec, String name) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, T input) {
                DataResult<T> value = ops.get(input, name);
                if (value.isError()) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value.getOrThrow()).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<T> encode(Optional<A> value, DynamicOps<T> ops, T map) {
                if (value.isEmpty()) {
                    return DataResult.success(map);
                }
                return codec.encodeStart(ops, value.get()).map(v -> ops.set(map, name, v));
            }
        };
    }
}
