/*
 * Interface that extends BaseMarker and adds no methods of its own.
 */
package app.core;

public interface CallbackInterface extends BaseMarker {
}
