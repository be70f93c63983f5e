// Stand-in for DataFixerUpper's Codec.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    /**
     * INT and LONG write through createNumeric here, while DataFixerUpper's versions use createInt
     * and createLong, so a DynamicOps that overrides those two methods is bypassed.
     */
    Codec<Integer> INT = primitive("Integer", ops -> ops::getNumberValue, Number::intValue, DynamicOps::createNumeric);
    Codec<Long> LONG = primitive("Long", ops -> ops::getNumberValue, Number::longValue, DynamicOps::createNumeric);
    Codec<String> STRING = primitive("String", ops -> ops::getStringValue, s -> s, DynamicOps::createString);

    /** Reads a value of this codec's type from input. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Writes value as a new element of the ops' format. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    /** A field that may be absent, giving defaultValue then; a present but invalid value is an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(this, name, defaultValue, true);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(this, name);
    }

    private static <V, P> Codec<V> primitive(String name,
                                             Function<DynamicOps<Object>, Function<Object, DataResult<P>>> reader,
                                             Function<P, V> convert, Writer<V> writer) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<V> parse(DynamicOps<T> ops, T input) {
                return reader.apply((DynamicOps<Object>) ops).apply(input).map(convert);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, V value) {
                return DataResult.success(writer.write(ops, value));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** How a primitive codec writes its value. */
    @FunctionalInterface
    interface Writer<V> {
        <T> T write(DynamicOps<T> ops, V value);
    }
}
