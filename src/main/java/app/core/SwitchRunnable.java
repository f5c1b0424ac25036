/*
 * Runnable that performs one of four actions chosen by its action code, casting target to the type
 * that action needs; a target of the wrong type causes a ClassCastException.
 */
package app.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.adguard.trusttunnel.VpnService;

public final class SwitchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public SwitchRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Code 0 asks the input method manager to show the keyboard for this view, using
                // the implicit-show flag.
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService(InputMethodManager.class)).showSoftInput(view, 1);
                return;
            case 1:
                ((ScrollView) this.target).smoothScrollTo(0, 0);
                return;
            case 2:
                VpnService.a((VpnService) this.target);
                return;
            default:
                // Any code other than 0, 1 or 2 lands here and enqueues a text-input task of kind
                // 9.
                InputHolder inputHolder = (InputHolder) this.target;
                ((TaskQueue) inputHolder.queue).enqueue(new TextInputHolder(inputHolder, 9));
                return;
        }
    }
}
