// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from fields and getters.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> b = builder.apply(new Instance<>());
        return b.codec.codec();
    }

    /** Decodes every field in order; the first failing field's error is returned. */
    @SuppressWarnings("unchecked")
    static <O, R> RecordCodecBuilder<O, R> combine(RecordCodecBuilder<O, ?>[] fields, Function<Object[], R> factory) {
        MapCodec<R> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, T input) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataResult<?> r = fields[i].codec.decode(ops, input);
                    // Decoding stops at the first failing field and returns only its message,
                    // while DataFixerUpper's record codec still decodes the remaining fields and
                    // combines the errors of every field that fails.
                    if (r.isError()) {
                        return DataResult.error(() -> r.error().get().message());
                    }
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(factory.apply(values));
            }

            @Override
            public <T> DataResult<T> encode(R value, DynamicOps<T> ops, T map) {
                DataResult<T> result = DataResult.success(map);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    RecordCodecBuilder<O, Object> f = (RecordCodecBuilder<O, Object>) field;
                    result = result.flatMap(m -> f.codec.encode(f.getter.apply((O) value), ops, m));
                }
                return result;
            }
        };
        return new RecordCodecBuilder<>(o -> (R) o, codec);
    }

    /** Stand-in for the builder instance passed to create's function. */
    public static final class Instance<O> {
        /**
         * Only a nine-field group exists in this stub; DataFixerUpper's Instance has group
         * overloads for one up to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6, RecordCodecBuilder<O, T7> b7, RecordCodecBuilder<O, T8> b8, RecordCodecBuilder<O, T9> b9) {
            return new P9<>(b1, b2, b3, b4, b5, b6, b7, b8, b9);
        }

    }

    /** 9 field(s) of a record codec. */
    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<O, T1> b1;
        private final RecordCodecBuilder<O, T2> b2;
        private final RecordCodecBuilder<O, T3> b3;
        private final RecordCodecBuilder<O, T4> b4;
        private final RecordCodecBuilder<O, T5> b5;
        private final RecordCodecBuilder<O, T6> b6;
        private final RecordCodecBuilder<O, T7> b7;
        private final RecordCodecBuilder<O, T8> b8;
        private final RecordCodecBuilder<O, T9> b9;

        P9(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6, RecordCodecBuilder<O, T7> b7, RecordCodecBuilder<O, T8> b8, RecordCodecBuilder<O, T9> b9) {
            this.b1 = b1;
            this.b2 = b2;
            this.b3 = b3;
            this.b4 = b4;
            this.b5 = b5;
            this.b6 = b6;
            this.b7 = b7;
            this.b8 = b8;
            this.b9 = b9;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return combine(new RecordCodecBuilder[]{b1, b2, b3, b4, b5, b6, b7, b8, b9}, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    /** A function of 9 argument(s). */
    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }
}
