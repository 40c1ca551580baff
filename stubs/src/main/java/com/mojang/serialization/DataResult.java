// Stand-in for DataFixerUpper 6's DataResult: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final Optional<R> result;
    private final Optional<PartialResult<R>> error;

    private DataResult(Optional<R> result, Optional<PartialResult<R>> error) {
        this.result = result;
        this.error = error;
    }

    /**
     * No Lifecycle is tracked anywhere in this stub, while DFU's success marks results as
     * experimental and its combinators merge lifecycles.
     */
    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return failure(message, Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return failure(message, Optional.of(partialResult));
    }

    private static <R> DataResult<R> failure(Supplier<String> message, Optional<R> partial) {
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message, partial)));
    }

    static String appendMessages(String first, String second) {
        return first + "; " + second;
    }

    public Optional<R> result() {
        return result;
    }

    public Optional<PartialResult<R>> error() {
        return error;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (result.isPresent()) return result;
        onError.accept(error.get().message());
        return error.get().partialResult();
    }

    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (result.isPresent()) return result.get();
        String message = error.get().message();
        onError.accept(message);
        if (allowPartial && error.get().partialResult().isPresent()) return error.get().partialResult().get();
        throw new RuntimeException(message);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (result.isPresent()) return success(function.apply(result.get()));
        return failure(error.get().message, error.get().partialResult.map(function));
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        if (result.isPresent()) return function.apply(result.get());
        PartialResult<R> first = error.get();
        if (first.partialResult.isEmpty()) return failure(first.message, Optional.empty());
        DataResult<R2> second = function.apply(first.partialResult.get());
        if (second.result.isPresent()) return failure(first.message, second.result);
        PartialResult<R2> next = second.error.get();
        return failure(() -> appendMessages(first.message(), next.message()), next.partialResult);
    }

    public <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        Optional<R> a = result.isPresent() ? result : error.get().partialResult;
        Optional<R2> b = second.result.isPresent() ? second.result : second.error.get().partialResult;
        Optional<S> value = a.isPresent() && b.isPresent() ? Optional.of(function.apply(a.get(), b.get())) : Optional.empty();
        if (error.isEmpty() && second.error.isEmpty()) return success(value.get());
        String message = error.isEmpty() ? second.error.get().message() : second.error.isEmpty()
                ? error.get().message() : appendMessages(error.get().message(), second.error.get().message());
        return failure(() -> message, value);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (result.isPresent()) return this;
        PartialResult<R> e = error.get();
        return failure(() -> function.apply(e.message()), e.partialResult);
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (result.isPresent()) return this;
        onError.accept(error.get().message());
        return error.get().partialResult.map(DataResult::success).orElse(this);
    }

    @Override
    public String toString() {
        return "DataResult[" + (result.isPresent() ? "Left[" + result.get() + "]" : "Right[" + error.get() + "]") + "]";
    }

    public static final class PartialResult<R> {
        private final Supplier<String> message;
        private final Optional<R> partialResult;

        public PartialResult(Supplier<String> message, Optional<R> partialResult) {
            this.message = message;
            this.partialResult = partialResult;
        }

        public String message() {
            return message.get();
        }

        public Optional<R> partialResult() {
            return partialResult;
        }

        @Override
        public String toString() {
            return "DynamicException[" + message() + " " + partialResult + "]";
        }
    }
}
