// Small working replacement for DataFixerUpper codecs (outside library, not served here).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A decoded/encoded value or an error message. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) { return new Success<>(result); }

    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message); }

    Optional<R> result();

    Optional<Error<R>> error();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    default boolean isSuccess() { return this instanceof Success; }

    default boolean isError() { return this instanceof Error; }

    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E;

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.of(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Success<>(function.apply(value)); }
        @Override public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return function.apply(value); }
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) { return value; }
        @Override public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    /**
     * Holds only a message; DFU's Error also carries an optional partial value and a lifecycle,
     * which map and flatMap carry along, whereas here they return this error unchanged.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return (Error<T>) this; }
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return (Error<T>) this; }
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E { throw exceptionSupplier.apply(message()); }
        @Override public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
