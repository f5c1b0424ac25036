/*
 * Reports animation state to the owner's controller: mode 0 marks it animating when an animation
 * starts, and mode 1 clears the flag when one ends.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    public final AnimationOwner owner;

    public VisibilityAnimatorListener(AnimationOwner v, int reason) {
        super();
        this.mode = reason;
        this.owner = v;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        // Mode 0's end and mode 1's start fall through to the adapter's default, so each listener
        // handles only one edge, and clearing the flag needs a separate mode-1 listener.
        switch (mode) {
            case 1:
                owner.controller.setAnimating(false);
                break;
            default:
                super.onAnimationEnd(animator);
                break;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
        // Any mode other than 0 and 1 changes nothing on either event.
        switch (mode) {
            case 0:
                owner.controller.setAnimating(true);
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }
}
