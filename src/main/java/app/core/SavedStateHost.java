/*
 * A lifecycle host that also exposes a saved-state store.
 */
package app.core;

public interface SavedStateHost extends LifecycleHost {
    SavedStateStore getSavedStateRegistry();
}
