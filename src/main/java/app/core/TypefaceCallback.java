/*
 * uq3 callback that hands a typeface to the n40 found in holder.V and calls j(false) on it when l
 * accepts the typeface. A uses the typeface given at construction and B uses the one passed in;
 * both do nothing once applied is set.
 */
package app.core;

import android.graphics.Typeface;

import app.core.n40;
import app.core.uq3;
import app.core.yo2;

public final class TypefaceCallback extends uq3 {

    public final Typeface typeface;

    public final yo2 holder;
    /**
     * Once true, both callbacks return without touching the target.
     */
    public boolean applied;

    public TypefaceCallback(yo2 holder, Typeface typeface) {
        super(20);
        this.typeface = typeface;
        this.holder = holder;
    }

    @Override
    public final void A(int i) {
        if (this.applied) {
            return;
        }
        n40 target = (n40) this.holder.V;
        if (target.l(this.typeface)) {
            target.j(false);
        }
    }

    @Override
    public final void B(Typeface typeface, boolean z) {
        if (this.applied) {
            return;
        }
        n40 target = (n40) this.holder.V;
        if (target.l(typeface)) {
            target.j(false);
        }
    }
}
