/*
 * Handles animation callbacks in one of two ways chosen by kind. For a view holder it makes the
 * view visible on start and applies a stored visibility on end unless cancelled. For an
 * AnimationGroup it forwards the first start to the group callback and counts ends until every
 * animation has finished.
 */
package app.core;

public final class AnimationStepListener extends AnimationListenerBase {
    public final int kind;
    public final Object target;
    /**
     * Kind 0: the visibility value applied when the animation ends. Kind 1: the count of finished
     * animations in the group.
     */
    public int startDelayMs;
    /**
     * Kind 0: set on cancel so the end visibility is skipped. Kind 1: marks that the group start
     * callback already fired.
     */
    public boolean cancelFlag;

    public AnimationStepListener(AnimatedViewHolder container, int delayMs) {
        this.kind = 0;
        this.target = container;
        this.startDelayMs = delayMs;
        this.cancelFlag = false;
    }

    @Override
    public void onAnimationCancel() {
        switch (this.kind) {
            case 0:
                this.cancelFlag = true;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAnimationStart() {
        switch (this.kind) {
            case 0:
                ((AnimatedViewHolder) this.target).view.setVisibility(0);
                break;
            default:
                if (!this.cancelFlag) {
                    this.cancelFlag = true;
                    AnimationGroup pulse = (AnimationGroup) this.target;
                    AnimationCallback callback = pulse.callback;
                    if (callback != null) {
                        callback.onAnimationStart();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public final void onAnimationEnd() {
        switch (this.kind) {
            case 0: {
                if (!this.cancelFlag) {
                    ((AnimatedViewHolder) this.target).view.setVisibility(this.startDelayMs);
                }
                break;
            }
            default: {
                // Example: with 3 animations the third end raises the count to 3, equal to the
                // size, so the end callback fires and the count, flag and running state reset for
                // another run.
                int index = ++this.startDelayMs;
                AnimationGroup pulse = (AnimationGroup) this.target;
                if (index == pulse.animations.size()) {
                    AnimationCallback callback = pulse.callback;
                    if (callback != null) {
                        callback.onAnimationEnd();
                    }
                    this.startDelayMs = 0;
                    this.cancelFlag = false;
                    pulse.running = false;
                }
                return;
            }
        }
    }

    public AnimationStepListener(AnimationGroup pulse) {
        this.kind = 1;
        this.target = pulse;
        this.cancelFlag = false;
        this.startDelayMs = 0;
    }
}
