/*
 * Declares one method that registers another Callback with the implementing object.
 */
package app.core;

public interface Callback {

	void register(Callback callback);

}
