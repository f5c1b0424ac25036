/*
 * A mutable holder that groups a view with its name, transition spec, animator, window id and
 * transition group. The empty constructor leaves every field null.
 */
package app.core;

import android.animation.Animator;
import android.view.View;
import android.view.WindowId;

public final class AnimationRecord {

    public View view;
    public String name;
    public TransitionSpec transition;
    public Animator animator;
    public WindowId windowId;
    public TransitionGroup transitionGroup;

    public AnimationRecord() {

    }
}
