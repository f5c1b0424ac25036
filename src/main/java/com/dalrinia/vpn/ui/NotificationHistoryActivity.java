/*
 * Lists the stored notification records as rows built in code, then marks all of them read.
 * attachBaseContext pins the font scale to 1.0 before anything is inflated. onCreate sets the
 * night mode, checks that every required view exists, fills layoutHistory from the store's
 * getNotifications list, and only after the rows are built writes back a copy of every record with
 * the read flag set. Because the rows are coloured before that write, unread entries show the
 * accent colour on this visit and the secondary colour on the next one. onOptionsItemSelected
 * finishes the activity for one menu id.
 */
package com.dalrinia.vpn.ui;

import app.core.ActivityNotificationHistoryBinding;
import app.core.AppHeaderBinding;
import app.core.BrowserLauncher;
import app.core.ClickDispatcher;
import app.core.EdgeToEdgeKt;
import app.core.NotificationRecord;
import app.core.PinnedDns;
import app.core.VpnTunnelHelper;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.viewbinding.ViewBindings;

import com.dalrinia.vpn.handler.SettingsManager;
import com.dalrinia.vpn.site.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class NotificationHistoryActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Font scale forced on this screen whatever the system setting is.
     */
    private static final float DEFAULT_FONT_SCALE = 1.0F;

    /**
     * Store that supplies and saves the notification list; it is set in onCreate before any use.
     */
    public PinnedDns historyManager;
    public ActivityNotificationHistoryBinding binding;

    @Override
    public final void attachBaseContext(Context newBase) {
        Intrinsics.checkNotNullParameter(newBase, "newBase");
        Configuration res = newBase.getResources().getConfiguration();
        // Only a differing scale gets a new context; a system scale of 1.3 becomes 1.0, so the 15,
        // 13 and 11 sp text sizes below are not enlarged.
        if (res.fontScale != DEFAULT_FONT_SCALE) {
            // A copy is changed so the base context's own configuration stays untouched.
            Configuration overridec = new Configuration(res);
            overridec.fontScale = DEFAULT_FONT_SCALE;
            newBase = newBase.createConfigurationContext(overridec);
            Intrinsics.checkNotNullExpressionValue(newBase, "createConfigurationContext(...)");
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode follows the stored theme choice; setDefaultNightMode applies to the whole
        // app, not just this activity.
        AppCompatDelegate.setDefaultNightMode(SettingsManager.isLightTheme() ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        View root0 = getLayoutInflater().inflate(R.layout.activity_notification_history, null, false);
        // i always holds the id being looked up, so the exception at the end names the first
        // missing view.
        int i = R.id.appHeader;
        View appHeader = ViewBindings.findChildViewById(root0, i);
        if (appHeader != null) {
            // Fails if the header lacks its own child views; the returned binding is not kept.
            AppHeaderBinding.bind(appHeader);
            i = R.id.btnBack;
            ImageView btnBack = (ImageView) ViewBindings.findChildViewById(root0, i);
            if (btnBack != null) {
                i = R.id.layoutHistory;
                LinearLayout layoutHistory = (LinearLayout) ViewBindings.findChildViewById(root0, i);
                if (layoutHistory != null) {
                    i = R.id.tvNoHistory;
                    TextView tvNoHistory = (TextView) ViewBindings.findChildViewById(root0, i);
                    if (tvNoHistory != null) {
                        LinearLayout rootLayout = (LinearLayout) root0;
                        ActivityNotificationHistoryBinding res =
                                new ActivityNotificationHistoryBinding(rootLayout, btnBack, layoutHistory, tvNoHistory);
                        this.binding = res;
                        setContentView(rootLayout);
                        EdgeToEdgeKt.applyEdgeToEdge(this, findViewById(R.id.appHeader));
                        this.historyManager = PinnedDns.getInstance(this);

                        res.btnBack.setOnClickListener(new ClickDispatcher(this, 15));
                        // Empties the container so it holds only the rows built below.
                        res.layoutHistory.removeAllViews();

                        PinnedDns historyF = this.historyManager;
                        // Can throw only if getInstance returned null, since the field was set
                        // just above.
                        if (historyF == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("historyManager");
                            throw null;
                        }
                        List p = historyF.getNotifications();
                        // An empty store shows only the no-history text; otherwise that text is
                        // hidden and one row is added per record, in the list's order.
                        if (p.isEmpty()) {
                            binding.tvNoHistory.setVisibility(View.VISIBLE);
                        } else {
                            ActivityNotificationHistoryBinding b42 = this.binding;
                            if (b42 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            b42.tvNoHistory.setVisibility(View.GONE);
                            Iterator iterator = p.iterator();
                            while (iterator.hasNext()) {
                                NotificationRecord itemF = (NotificationRecord) iterator.next();
                                // Pixels per dp; every size below is a dp value times this,
                                // truncated to int, so the 14 dp vertical padding at density 2.625
                                // is 36.75, giving 36 px.
                                float ts = getResources().getDisplayMetrics().density;

                                LinearLayout row = new LinearLayout(this);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                rowP.setMargins(0, (int) (8f * ts), 0, 0);
                                row.setLayoutParams(rowP);
                                row.setGravity(Gravity.CENTER_VERTICAL);
                                int padH = (int) (12f * ts);
                                int padV = (int) (14f * ts);
                                row.setPadding(padH, padV, padH, padV);
                                row.setBackgroundResource(R.drawable.bg_section);

                                // Accent bar: read entries use the secondary color, unread ones the accent.
                                int accentColor = itemF.isRead() ? getColor(R.color.color_secondary) : getColor(R.color.asmo_accent);
                                View accentF = new View(this);
                                LinearLayout.LayoutParams accentP = new LinearLayout.LayoutParams(
                                        (int) (4f * ts),
                                        (int) (44f * ts)
                                );
                                // A right margin equal to the row's horizontal padding separates
                                // the bar from the text.
                                accentP.setMargins(0, 0, padH, 0);
                                accentF.setLayoutParams(accentP);
                                GradientDrawable gs = new GradientDrawable();
                                gs.setColor(accentColor);
                                gs.setCornerRadius(2f * ts);
                                accentF.setBackground(gs);
                                row.addView(accentF);

                                // Text block.
                                LinearLayout textCol = new LinearLayout(this);
                                textCol.setOrientation(LinearLayout.VERTICAL);
                                // Zero width with weight 1 lets the text column take all the width
                                // left after the bar.
                                textCol.setLayoutParams(new LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                                TextView titleView = new TextView(this);
                                titleView.setText(itemF.getTitle());
                                titleView.setTextColor(getColor(R.color.theme_fg));
                                titleView.setTextSize(15f);
                                // The title is cut to one line and the message below to two, each
                                // ending in an ellipsis.
                                titleView.setMaxLines(1);
                                titleView.setEllipsize(TextUtils.TruncateAt.END);
                                textCol.addView(titleView);

                                TextView descView = new TextView(this);
                                descView.setText(itemF.getMessage());
                                descView.setTextColor(getColor(R.color.color_secondary));
                                descView.setTextSize(13f);
                                descView.setMaxLines(2);
                                descView.setEllipsize(TextUtils.TruncateAt.END);
                                textCol.addView(descView);

                                LocaleListCompat localesF = AppCompatDelegate.getApplicationLocales();
                                Intrinsics.checkNotNullExpressionValue(localesF, "getApplicationLocales(...)");
                                // Uses the first per-app locale set through AppCompat; when none
                                // is set, BrowserLauncher.defaultLocale supplies it.
                                Locale locale = localesF.isEmpty()
                                        ? null
                                        : localesF.get(0);
                                if (locale == null) {
                                    locale = BrowserLauncher.defaultLocale();
                                }
                                // Day.month.year with 24-hour time; the timestamp goes to Date,
                                // which takes milliseconds since the epoch.
                                SimpleDateFormat sdfF = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
                                TextView timestampTv = new TextView(this);
                                timestampTv.setText(sdfF.format(new Date(itemF.getTimestamp())));
                                timestampTv.setTextColor(getColor(R.color.color_secondary));
                                timestampTv.setTextSize(11f);
                                timestampTv.setPadding(0, (int) (4f * ts), 0, 0);
                                textCol.addView(timestampTv);
                                row.addView(textCol);

                                ActivityNotificationHistoryBinding b43 = this.binding;
                                if (b43 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                b43.layoutHistory.addView(row);
                            }
                        }

                        VpnTunnelHelper.configureActivityUi(this);

                        // Mark every stored notification as read.
                        PinnedDns historyF2 = this.historyManager;
                        if (historyF2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("historyManager");
                            throw null;
                        }
                        Iterable entries = historyF2.getNotifications();
                        // Pre-sized from the collection's size, or 10 when entries is not a
                        // Collection.
                        ArrayList updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
                        Iterator iterator2 = entries.iterator();
                        while (iterator2.hasNext()) {
                            NotificationRecord entry = (NotificationRecord) iterator2.next();
                            // Records are rebuilt rather than changed in place: every field is
                            // copied and only the read flag becomes true.
                            updated.add(new NotificationRecord(
                                    entry.getId(),
                                    entry.getTitle(),
                                    entry.getMessage(),
                                    entry.getTimestamp(),
                                    true,
                                    entry.getDeepLinkUrl(),
                                    entry.getCampaignId()
                            ));
                        }
                        // The full updated list goes to the store in a single save call.
                        historyF2.saveNotifications(updated);
                        return;
                    }
                }
            }
        }
        // Reached only when a lookup above returned null; the message carries the resource name of
        // id i.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(root0.getResources().getResourceName(i)));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // One fixed menu id finishes the activity; every other item goes to the superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
