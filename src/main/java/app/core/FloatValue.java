/*
 * Mutable holder for a single float scale that defaults to 0.0.
 */
package app.core;

public final class FloatValue {
    public float scale;
}
