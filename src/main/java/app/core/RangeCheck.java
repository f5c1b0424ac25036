package app.core;

/**
 * Single-method test of whether a given int length is accepted.
 */
public interface RangeCheck {
    boolean isInRange(int length);
}
