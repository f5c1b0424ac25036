/*
 * Gives every StateListener callback an empty default, so subclasses override only what they need;
 * onStart and onSuccess are final and forward to onCompleted and onAction.
 */
package app.core;

public abstract class AbstractListener implements StateListener {
    @Override
    public void onAction(TransitionGroup state) {
    }

    @Override
    public void onCompleted(TransitionGroup completed) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onInit(TransitionGroup initial) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public final void onStart(TransitionGroup state) {
        onCompleted(state);
    }

    @Override
    public final void onSuccess(TransitionGroup state) {
        onAction(state);
    }
}
