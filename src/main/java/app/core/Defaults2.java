/*
 * Exposes DEFAULT, one shared anonymous Defaults instance that overrides nothing.
 */
package app.core;

public interface Defaults2 {
    static final Defaults DEFAULT = new Defaults() {};
}
