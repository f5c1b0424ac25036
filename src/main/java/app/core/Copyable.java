/*
 * Contract for objects that return a copy of themselves, typed as Object.
 */
package app.core;

public interface Copyable {
    Object copy();
}
