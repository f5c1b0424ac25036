/*
 * Animator listener with two behaviours picked by the constructor used. Mode 0 adds each started
 * animator to a transition group's currentAnimators and, when it ends, removes it from both that
 * list and a running-animators registry. Mode 1 does nothing on start and, on end, forces an
 * insets animation's fraction to 1 and dispatches the end callback for its view.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimatorEndListener extends AnimatorListenerAdapter {

    public final Object listener;
    public final Object target;
    /**
     * 0 selects the transition-group form and 1 the insets form; any nonzero value takes the
     * insets branches.
     */
    public final int mode;

    public AnimatorEndListener(TransitionGroup transitionGroup,
            MapRegistry runningAnimators) {
        this.mode = 0;
        this.target = transitionGroup;
        this.listener = runningAnimators;
    }

    public AnimatorEndListener(InsetsAnimation animation, View view) {
        this.mode = 1;
        this.listener = animation;
        this.target = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.mode) {
            case 0:
                ((TransitionGroup) this.target).currentAnimators.add(animation);
                break;
            default:
                super.onAnimationStart(animation);
                break;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (this.mode) {
            case 0:
                ((MapRegistry) this.listener).remove(animation);
                ((TransitionGroup) this.target).currentAnimators.remove(animation);
                break;
            default:
                InsetsAnimation insetsAnimation = (InsetsAnimation) this.listener;
                insetsAnimation.impl.setFraction(1.0f);
                InsetsAnimationCallbacks.dispatchOnEnd((View) this.target);
                break;
        }
    }
}
