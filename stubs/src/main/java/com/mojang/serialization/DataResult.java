// Stand-in for DataFixerUpper's DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R result;
    private final Supplier<String> error;

    private DataResult(R result, Supplier<String> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    /**
     * Errors here never carry a partial value, so resultOrPartial and map give nothing on error;
     * DataFixerUpper's errors may hold one, which those methods would return or transform.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(error)) : Optional.empty();
    }

    /** The result, or empty after passing the error message to onError. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) {
            onError.accept(error.get());
            return Optional.empty();
        }
        return Optional.ofNullable(result);
    }

    public R getOrThrow() {
        if (isError()) {
            throw new IllegalStateException(error.get());
        }
        return result;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return isError() ? new DataResult<>(null, error) : success(f.apply(result));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return isError() ? new DataResult<>(null, error) : f.apply(result);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return isError() ? new DataResult<>(null, () -> f.apply(error.get())) : this;
    }

    @Override
    public String toString() {
        return isError() ? "DataResult.Error['" + error.get() + "']" : "DataResult.Success[" + result + "]";
    }

    /** The error side of a result. */
    public static final class Error<R> {
        private final Supplier<String> message;

        Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "']";
        }
    }
}
