/*
 * Single-method interface that maps a raw object to a converted result.
 */
package app.core;

public interface Transformer {
    Object apply(Object raw);
}
