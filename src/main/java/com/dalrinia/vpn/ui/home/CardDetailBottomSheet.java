/*
 * Reads title, body and call-to-action fields from the fragment arguments and shows them in the
 * sheet_card_detail layout. onStart opens the dialog fully expanded. A button click goes to
 * ClickActionListener along with the action, its value and the source argument.
 */
package com.dalrinia.vpn.ui.home;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.core.ClickActionListener;
import app.core.ClickDispatcher;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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

// Лист с подробностями карточки: заголовок, текст и необязательная кнопка действия.
// Действия "telegram" и "cabinet_web" показывают кнопку всегда, "url" и "deeplink" — только
// при непустом cta_value; неизвестное или пустое действие → кнопки нет.
public final class CardDetailBottomSheet extends BottomSheetDialogFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View inflate = inflater.inflate(R.layout.sheet_card_detail, container, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        return inflate;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog it = getDialog();
        // getDialog may be null or another Dialog type; the instanceof check then yields null and
        // skips the behaviour setup instead of failing on a cast.
        BottomSheetDialog dialog = it instanceof BottomSheetDialog ? (BottomSheetDialog) it : null;
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setFitToContents(true);
                // State 3 is STATE_EXPANDED. With skipCollapsed set, dragging down dismisses the
                // sheet rather than stopping at a peek height.
                bottomSheetBehavior.setState(3);
                bottomSheetBehavior.setSkipCollapsed(true);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the sheet was shown without arguments. Title and body fall
        // back to "", while the cta_* keys and source may stay null.
        Bundle args = requireArguments();
        Intrinsics.checkNotNullExpressionValue(args, "requireArguments(...)");
        String title = args.getString("title");
        if (title == null) {
            title = "";
        }
        String body = args.getString("body");
        if (body == null) {
            body = "";
        }
        String ctaLabel = args.getString("cta_label");
        String ctaAction = args.getString("cta_action");
        String ctaValue = args.getString("cta_value");
        String source = args.getString("source");
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.sheetBody)).setText(body);
        ((ImageButton) view.findViewById(R.id.sheetClose)).setOnClickListener(new ClickDispatcher(this, 2));
        MaterialButton cta = (MaterialButton) view.findViewById(R.id.sheetCta);
        // This null check has to come before the switch, because a String switch on null throws
        // NullPointerException.
        boolean hasAction = ctaAction != null;
        if (hasAction) {
            switch (ctaAction) {
                case "telegram":
                case "cabinet_web":
                    break;
                case "url":
                case "deeplink":
                    // Example: cta_action "url" with cta_value "  " is blank, so the button is
                    // hidden and no label or listener is set.
                    if (ctaValue == null || StringsKt.isBlank(ctaValue)) {
                        cta.setVisibility(View.GONE);
                        return;
                    }
                    break;
                default:
                    cta.setVisibility(View.GONE);
                    return;
            }
            cta.setVisibility(View.VISIBLE);
            // A missing or blank label falls back to a string resource. "telegram" gets the
            // Telegram open text; "cabinet_web", "url" and "deeplink" get the generic open text.
            if (ctaLabel == null || StringsKt.isBlank(ctaLabel)) {
                if (ctaAction.equals("telegram")) {
                    ctaLabel = getString(R.string.upsell_tg_sheet_open);
                    Intrinsics.checkNotNullExpressionValue(ctaLabel, "getString(...)");
                } else {
                    ctaLabel = getString(R.string.card_cta_open);
                    Intrinsics.checkNotNullExpressionValue(ctaLabel, "getString(...)");
                }
            }
            cta.setText(ctaLabel);
            // Only the telegram action sets an icon; other actions keep what the layout defines.
            if (ctaAction.equals("telegram")) {
                cta.setIconResource(R.drawable.ic_telegram_24dp);
            }
            // ctaValue and source are passed through unchanged and may be null, for example with
            // "telegram" or "cabinet_web".
            cta.setOnClickListener(new ClickActionListener(this, ctaAction, ctaValue, source, 0));
            return;
        }
        cta.setVisibility(View.GONE);
    }
}
