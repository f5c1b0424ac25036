/*
 * Handles a button press in a dialog shown by the app bypass screen; the mode fixed at
 * construction decides whether pending changes are applied before the screen closes.
 */
package app.core;

import android.content.DialogInterface;

import com.dalrinia.vpn.ui.AppBypassActivity;

public final class BypassDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppBypassActivity activity;

    public BypassDialogClickListener(AppBypassActivity appBypassActivity, int i) {
        this.mode = i;
        this.activity = appBypassActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int token = AppBypassActivity.classToken;
        // Mode 0 applies the changes and then finishes, while any other mode finishes without
        // applying, so edits are dropped.
        switch (this.mode) {
            case 0:
                AppBypassActivity appBypassActivity = this.activity;
                appBypassActivity.applyChanges();
                appBypassActivity.finish();
                break;
            default:
                this.activity.finish();
                break;
        }
    }
}
