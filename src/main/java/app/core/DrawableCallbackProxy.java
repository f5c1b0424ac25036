/*
 * Implements Drawable.Callback in one of two modes fixed at construction. Kind 0, built with a
 * CompatDrawable, turns invalidate, schedule and unschedule into that drawable's own
 * invalidateSelf, scheduleSelf and unscheduleSelf, ignoring which drawable made the call. Kind 1,
 * built with no argument, forwards each call unchanged to whatever Drawable.Callback is held in
 * delegate and does nothing while it is null.
 */
package app.core;

import android.graphics.drawable.Drawable;

public final class DrawableCallbackProxy implements Drawable.Callback {
    public final int kind;
    /**
     * Public and mutable: in kind 1 it starts null and must be assigned from outside, and any
     * value must be a Drawable.Callback; in kind 0 it must stay a CompatDrawable or the casts
     * fail.
     */
    public Object delegate;

    public DrawableCallbackProxy() {
        this.kind = 1;
    }

    @Override
    public final void invalidateDrawable(Drawable drawable) {
        switch (this.kind) {
            case 0:
                ((CompatDrawable) this.delegate).invalidateSelf();
                return;
            default:
                Drawable.Callback callback = (Drawable.Callback) this.delegate;
                if (callback != null) {
                    callback.invalidateDrawable(drawable);
                    return;
                }
                return;
        }
    }

    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable action, long when) {
        switch (this.kind) {
            case 0:
                ((CompatDrawable) this.delegate).scheduleSelf(action, when);
                return;
            default:
                Drawable.Callback callback = (Drawable.Callback) this.delegate;
                if (callback != null) {
                    callback.scheduleDrawable(drawable, action, when);
                    return;
                }
                return;
        }
    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable what) {
        switch (this.kind) {
            case 0:
                ((CompatDrawable) this.delegate).unscheduleSelf(what);
                return;
            default:
                Drawable.Callback callback = (Drawable.Callback) this.delegate;
                if (callback != null) {
                    callback.unscheduleDrawable(drawable, what);
                    return;
                }
                return;
        }
    }

    private final void noopDrawable(Drawable drawable){
        // No action
    }

    public DrawableCallbackProxy(CompatDrawable compatDrawable) {
        this.kind = 0;
        this.delegate = compatDrawable;
    }

}
