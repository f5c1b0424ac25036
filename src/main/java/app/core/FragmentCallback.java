/*
 * Single-method callback that receives a Fragment to act on.
 */
package app.core;

public interface FragmentCallback {
    void accept(androidx.fragment.app.Fragment fragment);
}
