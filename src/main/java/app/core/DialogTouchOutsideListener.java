/*
 * Lets touches inside the dialog's content pass through, and turns touches outside it into events
 * the Dialog handles as outside touches. The content bounds come from the android.R.id.content
 * view's position and size, shifted by the offset captured at construction.
 */
package app.core;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DialogTouchOutsideListener implements View.OnTouchListener {

    public final Dialog dialog;

    /**
     * Added to the content view's left edge to place its bounds in the coordinates of the touch
     * events.
     */
    public final int left;

    public final int top;

    public final int touchSlop;


    public DialogTouchOutsideListener(Dialog dialog, Rect content) {
        this.dialog = dialog;

        this.left = content.left;

        this.top = content.top;

        // Window touch slop in pixels, used to place the synthetic event just beyond the window
        // edge.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        View foreground = v.findViewById(android.R.id.content);

        int left = this.left + foreground.getLeft();
        int right = left + foreground.getWidth();
        int top = this.top + foreground.getTop();
        int bottom = top + foreground.getHeight();

        if (new RectF(left, top, right, bottom).contains(event.getX(), event.getY())) {
            // Returning false lets the view handle an inside touch normally.
            return false;
        } else {

            // A copy is changed, so the original event stays as it was delivered.
            MotionEvent cancel = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                cancel.setAction(MotionEvent.ACTION_OUTSIDE);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Older platforms: report a down event just outside the window
                cancel.setAction(MotionEvent.ACTION_DOWN);
                // With a slop of 16 the event lands at (-17, -17), more than the slop outside the
                // window.
                cancel.setLocation(
                        -(touchSlop + 1),
                        -(touchSlop + 1)
                );
            }

            v.performClick();
            // The return value of Dialog.onTouchEvent becomes this listener's result.
            return dialog.onTouchEvent(cancel);
        }
    }
}
