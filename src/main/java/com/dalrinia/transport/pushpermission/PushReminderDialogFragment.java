/*
 * Shows a full-screen dialog that cannot be cancelled. It inflates its layout and takes the title
 * and both button labels from argument strings. It launches a coroutine in the view's lifecycle
 * scope, handing it the body TextView. Both buttons get a ReminderClickListener that holds this
 * fragment and an int code.
 */
package com.dalrinia.transport.pushpermission;

import app.core.MultiTaskLambda;
import app.core.ReminderClickListener;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import com.dalrinia.vpn.site.R;

public final class PushReminderDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run in onCreate, before the dialog is built, or the full-screen style is
        // not applied.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AsmoPushReminder_DialogFullScreen);
        setCancelable(false);
        // The dialog is normally created after onCreate, so getDialog() can be null here.
        // setCancelable(false) above still covers it, because the fragment applies that flag when
        // it creates the dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.asmo_push_reminder_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falling back to Bundle.EMPTY lets the getString calls below return null for every key
        // instead of failing when no arguments were set.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;

        TextView title = view.findViewById(R.id.asmo_push_reminder_title);
        TextView body = view.findViewById(R.id.asmo_push_reminder_body);
        Button openSettings = view.findViewById(R.id.asmo_push_reminder_open_settings);
        Button remindLater = view.findViewById(R.id.asmo_push_reminder_remind_later);

        String titleText = args.getString("asmo_push_reminder.title");
        // A missing key yields null, shown as an empty label rather than the text "null".
        title.setText(titleText == null ? "" : titleText);
        String openSettingsText = args.getString("asmo_push_reminder.open_settings");
        openSettings.setText(openSettingsText == null ? "" : openSettingsText);
        String remindLaterText = args.getString("asmo_push_reminder.remind_later");
        remindLater.setText(remindLaterText != null ? remindLaterText : "");

        // The body text is filled in by a coroutine bound to the view's lifecycle.
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // The coroutine is cancelled when the view is destroyed, so it cannot touch the body view
        // after onDestroyView. It starts immediately (DEFAULT) with no extra context elements.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MultiTaskLambda(body, null, 23));

        // Both buttons share one listener class and are told apart only by the code: 0 for open
        // settings, 1 for remind later.
        openSettings.setOnClickListener(new ReminderClickListener(this, 0));
        remindLater.setOnClickListener(new ReminderClickListener(this, 1));
    }
}
