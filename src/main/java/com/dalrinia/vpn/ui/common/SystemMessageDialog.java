/*
 * Shows a modal message whose look depends on a MessageKind passed in the fragment arguments.
 * onCreateDialog makes the window background transparent and dims what lies behind it, and
 * onCreateView inflates the dialog layout. onViewCreated then reads "kind", "title", "message" and
 * "button" from the arguments and picks an accent colour and an icon from the kind. The icon
 * background, the icon and the button all share that colour. The ERROR kind shows a footer link
 * and cannot be cancelled, while the other kinds hide the link. Arguments must be set before the
 * dialog is shown, because requireArguments throws when they are absent.
 */
package com.dalrinia.vpn.ui.common;

import kotlin.jvm.internal.Intrinsics;
import app.core.MessageKind;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

public final class SystemMessageDialog extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialogOnCreateDialog = super.onCreateDialog(bundle);
        Window window = dialogOnCreateDialog.getWindow();
        if (window != null) {
            // A fully transparent window background leaves only the inflated layout's own
            // background visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        Window window2 = dialogOnCreateDialog.getWindow();
        if (window2 != null) {
            // Darkens the screen behind the dialog to 55%.
            window2.setDimAmount(0.55f);
        }
        return dialogOnCreateDialog;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // attachToRoot is false because the fragment attaches the returned view itself.
        View viewInflate = layoutInflater.inflate(R.layout.dialog_system_message, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(viewInflate, "inflate(...)");
        return viewInflate;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        int i;
        Intrinsics.checkNotNullParameter(view, "view");
        Bundle bundleRequireArguments = requireArguments();
        Intrinsics.checkNotNullExpressionValue(bundleRequireArguments, "requireArguments(...)");
        String string = bundleRequireArguments.getString("kind");
        // A missing kind defaults to NOTICE; valueOf throws IllegalArgumentException for a name
        // that is not a MessageKind constant.
        if (string == null) {
            string = "NOTICE";
        }
        MessageKind messageKindValueOf = MessageKind.valueOf(string);
        // The colour follows the constant's declaration position: the first gets the danger
        // colour, the second warn and the third ok, and any later constant throws.
        int iOrdinal = messageKindValueOf.ordinal();
        if (iOrdinal == 0) {
            i = requireContext().getColor(R.color.asmo_danger);
        } else if (iOrdinal == 1) {
            i = requireContext().getColor(R.color.theme_warn);
        } else {
            if (iOrdinal != 2) {
                throw new NoWhenBranchMatchedException();
            }
            i = requireContext().getColor(R.color.theme_ok);
        }
        // The icon uses the same position mapping as the colour, so the two always agree.
        int iOrdinal2 = messageKindValueOf.ordinal();
        int i2;
        if (iOrdinal2 == 0) {
            i2 = R.drawable.ic_warning;
        } else if (iOrdinal2 == 1) {
            i2 = R.drawable.ic_info_outline;
        } else {
            if (iOrdinal2 != 2) {
                throw new NoWhenBranchMatchedException();
            }
            i2 = R.drawable.ic_check_circle;
        }
        view.findViewById(R.id.smIconBg).setBackgroundTintList(ColorStateList.valueOf(i));
        ImageView imageView = (ImageView) view.findViewById(R.id.smIcon);
        imageView.setImageResource(i2);
        imageView.setImageTintList(ColorStateList.valueOf(i));
        ((TextView) view.findViewById(R.id.smTitle)).setText(bundleRequireArguments.getString("title"));
        TextView textView = (TextView) view.findViewById(R.id.smMessage);
        // Caps the message at 45% of the screen height and scrolls it inside; on a 2000 px tall
        // display that is 900 px.
        textView.setMaxHeight((int) (textView.getResources().getDisplayMetrics().heightPixels * 0.45f));
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setVerticalScrollBarEnabled(true);
        String string2 = bundleRequireArguments.getString("message");
        textView.setText(string2);
        // A null or blank message hides the view entirely, so it takes no space.
        textView.setVisibility(string2 == null || StringsKt.isBlank(string2) ? View.GONE : View.VISIBLE);
        MaterialButton materialButton = (MaterialButton) view.findViewById(R.id.smButton);
        String string3 = bundleRequireArguments.getString("button");
        // Without a "button" argument the label falls back to the platform OK string.
        if (string3 == null) {
            string3 = getString(android.R.string.ok);
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        }
        materialButton.setText(string3);
        materialButton.setBackgroundTintList(ColorStateList.valueOf(i));
        materialButton.setTextColor(requireContext().getColor(R.color.theme_on_accent));
        materialButton.setOnClickListener(v -> dismiss());
        ((ImageView) view.findViewById(R.id.smClose)).setOnClickListener(v -> dismiss());
        TextView textView2 = (TextView) view.findViewById(R.id.smFooterLink);
        if (messageKindValueOf == MessageKind.ERROR) {
            textView2.setText(getString(R.string.sysmsg_contact_community));
            textView2.setVisibility(View.VISIBLE);
            // The build names no community address (see MoreFragment's hidden Telegram cards), so the link only closes.
            textView2.setOnClickListener(v -> dismiss());
        } else {
            textView2.setVisibility(View.GONE);
        }
        // ERROR dialogs ignore back presses and outside taps, so they close only through the
        // button, the close icon or the footer link.
        boolean z = messageKindValueOf != MessageKind.ERROR;
        setCancelable(z);
    }
}
