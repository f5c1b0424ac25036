/*
 * A fixed-text upsell sheet: the title, body and button label all come from string resources. The
 * button opens the Telegram bot through TelegramUpgradeLauncher.openBotViaServiceTunnel. That call
 * runs in this fragment's lifecycleScope, so the work is cancelled if the fragment is destroyed
 * first.
 */
package com.dalrinia.vpn.ui.home;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.jvm.internal.Intrinsics;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrinia.vpn.site.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

public final class TelegramPaymentBottomSheet extends BottomSheetDialogFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.sheet_telegram_payment, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Null when there is no dialog or it is not a bottom sheet. State 3 expands the sheet
        // fully, and skipCollapsed lets a drag close it directly.
        BottomSheetDialog it = dialog instanceof BottomSheetDialog ? (BottomSheetDialog) dialog : null;
        if (it != null) {
            View bottomSheet = it.findViewById(R.id.design_bottom_sheet);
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
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(R.string.upsell_tg_sheet_title);
        ((TextView) view.findViewById(R.id.sheetBody)).setText(R.string.upsell_tg_sheet_body);
        MaterialButton sheetOpen = (MaterialButton) view.findViewById(R.id.sheetOpen);
        sheetOpen.setText(R.string.upsell_tg_sheet_open);
        // The arguments are the activity, the lifecycle scope, null, the "upsell_tg" string and
        // two callbacks. The first callback does nothing and returns Unit. The second dismisses
        // only while getContext() is non-null, because it may run after the fragment has detached,
        // and dismiss needs an attached fragment.
        sheetOpen.setOnClickListener(v -> com.dalrinia.vpn.handler.TelegramUpgradeLauncher.INSTANCE.openBotViaServiceTunnel(requireActivity(), androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this), null, "upsell_tg", () -> kotlin.Unit.INSTANCE, () -> { if (getContext() != null) dismiss(); return kotlin.Unit.INSTANCE; }));
        ((ImageButton) view.findViewById(R.id.sheetClose)).setOnClickListener(v -> dismiss());
    }
}
