/*
 * Holds a manager object, fixed at construction, behind the ManagerHolder interface.
 */
package app.core;

import androidx.fragment.app.w;

public final class FragmentManagerHolder implements ManagerHolder {
    public final w fragmentManager;

    public FragmentManagerHolder(w manager) {
        this.fragmentManager = manager;
    }
}
