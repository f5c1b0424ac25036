package app.core;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * The two buttons of the push reminder dialog. 0 opens the app's notification settings, 1 (remind
 * later) only closes the dialog. Both close it.
 */
public final class ReminderClickListener implements View.OnClickListener {
    public final DialogFragment owner;
    public final int kind;

    public ReminderClickListener(DialogFragment owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind == 0) {
            // No activity for the settings action leaves the click doing nothing but closing.
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, view.getContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception ignored) {
            }
        }
        this.owner.dismissAllowingStateLoss();
    }
}
