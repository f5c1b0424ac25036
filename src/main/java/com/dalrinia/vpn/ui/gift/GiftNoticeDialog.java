/*
 * Shows a gift notice as a modal dialog. onViewCreated reads the GiftNotice from the JSON argument
 * with Gson and dismisses at once if the argument is absent or fails to parse; otherwise it loads
 * the art, fills the text rows and builds one button for each spec from GiftNoticeLogic.buttons.
 * onCreateDialog makes the window transparent, dims the background according to night mode and
 * ignores outside taps, and onStart caps the width. The notice field, set in onViewCreated, is
 * what onCancel finishes, and the dismissed flag makes that happen at most once.
 */
package com.dalrinia.vpn.ui.gift;

import com.bumptech.glide.signature.ObjectKey;
import app.core.StringFormatter;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrinia.vpn.handler.GiftCardsRepository;
import com.dalrinia.vpn.handler.GiftNoticeLogic;
import com.dalrinia.vpn.handler.GiftNoticesRepository;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.GiftNotice;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

/**
 * Оверлей‑уведомление о подарке: арт, заголовок, отправитель, подсказка,
 * бонус и кнопки. Отмена диалога финализирует уведомление.
 */
public final class GiftNoticeDialog extends DialogFragment {

    /**
     * The argument key that holds a Gson JSON form of GiftNotice.
     */
    private static final String ARGS_NOTICE = "notice_json";
    /** Потолок ширины диалога в dp. */
    private static final int MAX_WIDTH_DP = 476;
    /**
     * A single Gson instance shared by all dialogs and used only for parsing the argument.
     */
    public static final Gson GSON = new Gson();

    /**
     * Set on the first cancel so a second cancel does not finish the notice again.
     */
    public boolean dismissed;
    /**
     * Stays null until parsing succeeds, so cancelling before that finishes nothing.
     */
    @Nullable
    public GiftNotice notice;

    /** Показывает текст или скрывает поле, если текста нет или он пустой. */
    public static void setTextOrHide(TextView view, @Nullable String text) {
        // Null becomes "" so no stale text remains, and text that is null or only whitespace hides
        // the row.
        view.setText(text != null ? text : "");
        view.setVisibility(text == null || StringsKt.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Window window = dialog.getWindow();
        if (window != null) {
            // A colour of 0 is fully transparent, so only the inflated layout is visible and the
            // default dialog frame is not drawn.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        Window dimWindow = dialog.getWindow();
        if (dimWindow != null) {
            // Dims the background more at night (0.6) than by day (0.4).
            dimWindow.setDimAmount(night ? 0.6f : 0.4f);
        }
        // Taps outside the dialog do nothing, but a back press can still cancel it and reach
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (!dismissed) {
            dismissed = true;
            GiftNotice current = notice;
            if (current != null) {
                GiftNoticesRepository.INSTANCE.finish(current);
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_gift_notice, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: 476 dp at density 2.625 is 1249 px; on a screen 1080 px wide, min() gives 1080,
        // so the dialog fills the width.
        int maxPx = (int) (MAX_WIDTH_DP * getResources().getDisplayMetrics().density);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = Math.min(getResources().getDisplayMetrics().widthPixels, maxPx);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GiftNotice argument = null;
        // Any parsing exception leaves argument null, and the dialog then closes below.
        try {
            Bundle args;
            if ((args = getArguments()) != null) {
                String json;
                if ((json = args.getString(ARGS_NOTICE)) != null) {
                    argument = GSON.fromJson(json, GiftNotice.class);
                }
            }
        } catch (Exception ignored) {
            argument = null;
        }
        final GiftNotice localNotice = argument;
        if (localNotice == null) {
            // A dismiss is not a cancel, so onCancel does not run here and the notice is not
            // finished. The AllowingStateLoss variant avoids an exception if state was already
            // saved.
            dismissAllowingStateLoss();
            return;
        }
        notice = localNotice;

        ImageView artView = view.findViewById(R.id.giftNoticeArt);
        // Clips the art to the outline of the view's background.
        artView.setClipToOutline(true);
        View badge = view.findViewById(R.id.giftNoticeBadge);
        badge.setVisibility(
                GiftNoticeLogic.INSTANCE.hasBadge(localNotice.getKind()) ? View.VISIBLE : View.GONE);
        // Without a URL the local tile drawable is shown. With one, Glide uses the same tile as
        // placeholder and on error, and its cache signature changes whenever layoutVersion() does.
        String url = GiftNoticeLogic.INSTANCE.artUrl(localNotice);
        if (url == null) {
            artView.setImageResource(R.drawable.bg_gift_tile);
        } else {
            Glide.with(this)
                    .load(url)
                    .signature(new ObjectKey(
                            StringFormatter.concat(GiftCardsRepository.INSTANCE.layoutVersion(), "gift-v")))
                    .placeholder(R.drawable.bg_gift_tile)
                    .error(R.drawable.bg_gift_tile)
                    .centerCrop()
                    .into(artView);
        }

        GiftNoticeLogic.Fields fields = GiftNoticeLogic.INSTANCE.fields(localNotice);
        setTextOrHide(
                view.findViewById(R.id.giftNoticeTitle),
                localNotice.getTitle() != null ? StringsKt.trim((CharSequence) localNotice.getTitle()).toString() : null);
        setTextOrHide(view.findViewById(R.id.giftNoticeSubtitle), fields.getSubtitle());
        String fromName = fields.getFromName();
        setTextOrHide(view.findViewById(R.id.giftNoticeFrom),
                fromName != null ? getString(R.string.gift_notice_from, fromName) : null);
        setTextOrHide(view.findViewById(R.id.giftNoticeHint), fields.getHint());
        String reward = fields.getReward();
        setTextOrHide(view.findViewById(R.id.giftNoticeReward),
                reward != null ? "★ " + reward : null);

        LinearLayout buttons = view.findViewById(R.id.giftNoticeButtons);
        Context context = buttons.getContext();
        int index = 0;
        float density = getResources().getDisplayMetrics().density;
        for (GiftNoticeLogic.Button buttonSpec : GiftNoticeLogic.INSTANCE.buttons(localNotice)) {
            // Only the first button is primary: filled tint, 48 dp height, 24 dp corners. The
            // others are transparent, use the link colour, are 44 dp high and get a 6 dp top
            // margin.
            boolean primary = index == 0;
            index = index + 1;
            MaterialButton button = new MaterialButton(context, null);
            String text = buttonSpec.getText();
            if (text == null) {
                // Without its own text, a button takes a label from its action; any unknown action
                // gets the close label.
                text = getString(switch (buttonSpec.getAction()) {
                    case "invite" -> R.string.gift_invite_button;
                    case "give" -> R.string.gift_sheet_give;
                    case "activate_self" -> R.string.gift_sheet_activate_self;
                    default -> R.string.close;
                });
            }
            button.setText(text);
            button.setAllCaps(false);
            button.setLetterSpacing(0f);
            // Zeroing the insets and minimum heights lets the height in the layout params fully
            // decide the button's size.
            button.setInsetTop(0);
            button.setInsetBottom(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setElevation(0f);
            button.setStateListAnimator(null);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f);
            button.setTextColor(context.getColor(primary
                    ? R.color.theme_gift_notice_on_button : R.color.theme_gift_notice_link));
            button.setBackgroundTintList(ColorStateList.valueOf(
                    primary ? context.getColor(R.color.theme_gift_notice_button) : Color.TRANSPARENT));
            button.setCornerRadius((int) ((primary ? 24 : 22) * density));
            // Runs the action and then dismisses the dialog. Because this path does not cancel,
            // onCancel is not called.
            button.setOnClickListener(v -> {
                GiftNoticeActions.INSTANCE.run(this, localNotice, buttonSpec);
                dismissAllowingStateLoss();
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) ((primary ? 48 : 44) * density));
            if (!primary) {
                layoutParams.topMargin = (int) (6 * density);
            }
            buttons.addView(button, layoutParams);
        }
    }
}
