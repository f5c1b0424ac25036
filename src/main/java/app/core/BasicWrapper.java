/*
 * Declares a final ViewState subclass that adds no members of its own.
 */
package app.core;

public final class BasicWrapper extends ViewState {
}
