/*
 * Single shared instance of the base holder that adds no fields or behavior of its own.
 */
package app.core;

public final class NoOpHolder extends HolderBase {
    public static final NoOpHolder INSTANCE = new NoOpHolder();
}
