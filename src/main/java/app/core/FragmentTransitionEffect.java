/*
 * Abstract base for effects run on a container ViewGroup: subclasses must supply start and commit
 * hooks, while the back-gesture hooks by default only pass their arguments, by name, to ph1.i.
 */
package app.core;

import android.view.ViewGroup;

import app.core.fm;
import app.core.ph1;

public abstract class FragmentTransitionEffect {
    public boolean isReady;
    public boolean isSeeking;

    public boolean isFragmentEffect() {
        // True only for instances of androidx.fragment.app.e.
        return this instanceof androidx.fragment.app.e;
    }

    public void onBackCancelled(ViewGroup viewGroup) {
        ph1.i(viewGroup, "container");
    }

    public abstract void onCommit(ViewGroup viewGroup);

    public void onBackProgress(fm backEvent, ViewGroup viewGroup) {
        ph1.i(backEvent, "backEvent");
        ph1.i(viewGroup, "container");
    }

    public abstract void onStart(ViewGroup viewGroup);
}
