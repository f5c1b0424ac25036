/*
 * Immutable holder for one int value, fixed when constructed.
 */
package app.core;

public final class Counter {
    public final int value;

    public Counter(int value) {
        this.value = value;
    }
}
