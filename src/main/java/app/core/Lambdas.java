package app.core;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Small function objects, chosen by kind; kind 14 writes a map entry as "key=value". */
public final class Lambdas implements Function1<Object, CharSequence> {
    public final int kind;

    public Lambdas(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object value) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
        return entry.getKey() + "=" + entry.getValue();
    }
}
