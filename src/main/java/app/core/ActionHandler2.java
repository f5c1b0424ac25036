/*
 * Abstract base for a single action with no arguments, carried out by run.
 */
package app.core;

public abstract class ActionHandler2 {
    public abstract void run();
}
