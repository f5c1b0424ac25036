/*
 * Shows the promo-code entry sheet from sheet_promo_code, opened fully expanded with the collapsed
 * state skipped. onViewCreated only wires listeners: the close button, the keyboard action on the
 * input and the activate button. The activate click is handled in ClickActionListener, which is
 * given the input field, the button and the progress bar together.
 */
package com.dalrinia.vpn.ui.home;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.core.ClickActionListener;
import app.core.ClickDispatcher;
import app.core.EditorActionHandler;
import app.core.HomeFragmentAction;
import kotlin.jvm.internal.Intrinsics;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.dalrinia.vpn.site.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class PromoCodeBottomSheet extends BottomSheetDialogFragment {
    public HomeFragmentAction promoController;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View findViewById = inflater.inflate(R.layout.sheet_promo_code, container, false);
        Intrinsics.checkNotNullExpressionValue(findViewById, "inflate(...)");
        return findViewById;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog it = getDialog();
        // Skipped when there is no dialog or it is not a BottomSheetDialog. State 3 is
        // STATE_EXPANDED, and skipCollapsed makes a downward drag dismiss the sheet.
        BottomSheetDialog dialog = it instanceof BottomSheetDialog ? (BottomSheetDialog) it : null;
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setFitToContents(true);
                bottomSheetBehavior.setState(3);
                bottomSheetBehavior.setSkipCollapsed(true);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        TextInputEditText input = (TextInputEditText) view.findViewById(R.id.promoSheetInput);
        MaterialButton activate = (MaterialButton) view.findViewById(R.id.promoSheetActivate);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.promoSheetProgress);
        ((ImageButton) view.findViewById(R.id.promoSheetClose)).setOnClickListener(new ClickDispatcher(this, 19));
        // The editor-action handler receives the activate button rather than the input, which ties
        // the keyboard action to that button.
        input.setOnEditorActionListener(new EditorActionHandler(activate, 3));
        // These listeners capture this view's widgets. A recreated view gets fresh listeners from
        // its own onViewCreated call.
        activate.setOnClickListener(new ClickActionListener(this, input, activate, progress, 1));
    }
}
