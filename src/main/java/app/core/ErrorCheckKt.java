package app.core;

import kotlin.Result;

/** A boxed result: {@link #value} is the value or a {@code kotlin.Result.Failure}. */
public final class ErrorCheckKt {
    public final Object value;

    public ErrorCheckKt(Object value) {
        this.value = value;
    }

    /** The failure's exception, or null for a value. */
    public static Throwable unwrap(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }

    public static Throwable errorOf(Object value) {
        return unwrap(value);
    }
}
