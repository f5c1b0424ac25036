/*
 * Holds one StateRegistry, created at class load and shared through a static field.
 */
package app.core;

public abstract class SharedHolder {
    public static final StateRegistry instance = new StateRegistry();
}
