/*
 * Builds a screen that lists saved speed-test results, newest first. onCreate binds the inflated
 * layout and reads the latest result plus numbered history slots from MmkvManager settings
 * strings. Each complete set becomes a SpeedTestRecord, with its protocol passed through
 * resolveProtocolName. The records are sorted by time, descending, and each one gets a row of
 * views built in code inside layoutHistory. attachBaseContext runs before onCreate and pins the
 * font scale to 1.0, so the fixed text sizes used for rows ignore the system font-size setting.
 * The back button and the home menu item both finish the activity.
 */
package com.dalrinia.vpn.ui;

import androidx.appcompat.app.AppCompatDelegate;
import app.core.AppHeaderBinding;
import app.core.BrowserLauncher;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import app.core.InsetsHelper;
import androidx.core.os.LocaleListCompat;
import app.core.SpeedTestHistoryBinding;
import app.core.SpeedTestRecord;
import androidx.viewbinding.ViewBindings;
import app.core.VpnTunnelHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrinia.vpn.handler.LimitController;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.site.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SpeedTestHistoryActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and null before it; holds the root layout, back button, history
     * container and empty-state text used by the row-building loop.
     */
    public SpeedTestHistoryBinding binding;

    @Override
    public final void attachBaseContext(Context newBase) {
        Configuration config = newBase.getResources().getConfiguration();
        // The context is replaced only when the scale differs, so with the default scale the
        // original context passes through untouched; with a scale of 1.3, for example, 14 sp row
        // text would otherwise render near 18.2 sp.
        if (config.fontScale != 1.0f) {
            // The Configuration is copied before fontScale is changed so the base context's own
            // configuration object stays unchanged.
            Configuration newConfig = new Configuration(config);
            newConfig.fontScale = 1.0f;
            newBase = newBase.createConfigurationContext(newConfig);
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Resolve protocol display name for history entries, mapping raw names to ASMO names.
     */
    public final String resolveProtocolName(String raw) {
        // The third argument is ignoreCase=false, so only an exact-case "ASMO" marks a name as
        // already resolved and returns it unchanged; this keeps repeated resolution stable.
        if (StringsKt.contains(raw, "ASMO", false)) return raw;
        String lower = raw.toLowerCase(Locale.ROOT);
        // Substring checks run in order and the first match wins, so "reality-grpc" gives ASMO
        // Reality, and "vless-ws" gives ASMO WebSocket through the "ws" check before the exact
        // "vless" test below is ever reached.
        if (StringsKt.contains(lower, "reality", false)) return "ASMO Reality";
        if (StringsKt.contains(lower, "websocket", false) || StringsKt.contains(lower, "ws", false)) return "ASMO WebSocket";
        if (StringsKt.contains(lower, "fast", false) || StringsKt.contains(lower, "quick", false)) return "ASMO Fast";
        if (StringsKt.contains(lower, "grpc", false)) return "ASMO gRPC";
        // Map raw protocol names
        if (lower.equals("vless")) return "ASMO Reality";
        if (lower.equals("vmess")) return "ASMO WebSocket";
        if (lower.equals("trojan") || lower.equals("shadowsocks") || lower.equals("ss")) return "ASMO Fast";
        // The localized direct label is compared case-insensitively, so a stored label in any
        // letter case maps back to the current string.
        if (lower.equals(getString(R.string.speed_test_direct).toLowerCase(Locale.ROOT))) return getString(R.string.speed_test_direct);
        // Any other non-empty protocol is shown under the generic name
        if (raw.length() > 0) return "DALRINIA";
        // Reached only for an empty raw name; callers turn a missing stored protocol into ""
        // first, so no record ends with a blank protocol here.
        return getString(R.string.speed_test_direct);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserLauncher.applyLocale(this);

        // Inflated with no parent because the root is later cast to LinearLayout and handed to
        // setContentView; a layout whose root is not a LinearLayout fails with ClassCastException
        // at the cast.
        View root = getLayoutInflater().inflate(R.layout.activity_speed_test_history, null, false);
        // Each required child is looked up and a missing one throws at once with its resource
        // name, so a layout that lacks a view fails on open instead of later in the row code.
        View appHeader = ViewBindings.findChildViewById(root, R.id.appHeader);
        if (appHeader == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(R.id.appHeader)));
        }
        // The header binding is created only as part of this check; its result is not kept.
        AppHeaderBinding.bind(appHeader);
        ImageView btnBack = (ImageView) ViewBindings.findChildViewById(root, R.id.btnBack);
        if (btnBack == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(R.id.btnBack)));
        }
        LinearLayout layoutHistory = (LinearLayout) ViewBindings.findChildViewById(root, R.id.layoutHistory);
        if (layoutHistory == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(R.id.layoutHistory)));
        }
        TextView tvNoHistory = (TextView) ViewBindings.findChildViewById(root, R.id.tvNoHistory);
        if (tvNoHistory == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(R.id.tvNoHistory)));
        }
        LinearLayout rootLayout = (LinearLayout) root;
        binding = new SpeedTestHistoryBinding(rootLayout, btnBack, layoutHistory, tvNoHistory);
        setContentView(rootLayout);
        // Must follow setContentView, because findViewById searches the content view and would
        // return null before it is set.
        InsetsHelper.applyInsets(this, findViewById(R.id.appHeader));

        binding.btnBack.setOnClickListener(v -> finish());

        // Clears any children the layout file put in the container, so it holds only the rows
        // built below.
        binding.layoutHistory.removeAllViews();

        // ── Parse ALL records into a SpeedTestRecord list ──
        ArrayList<SpeedTestRecord> records = new ArrayList<>();

        // Current (latest) record
        Double downloadVal = null;
        // A missing or unparsable download value stays null, which drops the whole record at the
        // completeness check below.
        String p1 = MmkvManager.INSTANCE.decodeSettingsString("speed_test_download");
        if (p1 != null) downloadVal = StringsKt.toDoubleOrNull(p1);
        Double uploadVal = null;
        String p2 = MmkvManager.INSTANCE.decodeSettingsString("speed_test_upload");
        if (p2 != null) uploadVal = StringsKt.toDoubleOrNull(p2);
        // Latency defaults to 0 when it is missing or unparsable; 0 later hides the latency lines
        // of the row.
        long latencyVal = 0L;
        String p3 = MmkvManager.INSTANCE.decodeSettingsString("speed_test_latency");
        if (p3 != null) {
            Long l = StringsKt.toLongOrNull(p3);
            latencyVal = l != null ? l : 0L;
        }
        Long timeVal = null;
        String p4 = MmkvManager.INSTANCE.decodeSettingsString("speed_test_time");
        if (p4 != null) timeVal = StringsKt.toLongOrNull(p4);
        String protocolVal = MmkvManager.INSTANCE.decodeSettingsString("speed_test_protocol");
        // The string fields fall back to "" so the CF and protocol code can test length without
        // null checks.
        if (protocolVal == null) protocolVal = "";
        String cfCodeVal = MmkvManager.INSTANCE.decodeSettingsString("speed_test_cf_code");
        if (cfCodeVal == null) cfCodeVal = "";
        String cfCityVal = MmkvManager.INSTANCE.decodeSettingsString("speed_test_cf_city");
        if (cfCityVal == null) cfCityVal = "";

        // Only download, upload and time are required; protocol, CF fields and latency may be
        // absent.
        if (downloadVal != null && uploadVal != null && timeVal != null) {
            protocolVal = resolveProtocolName(protocolVal);
            double d = downloadVal.doubleValue();
            double u = uploadVal.doubleValue();
            long t = timeVal.longValue();
            records.add(new SpeedTestRecord(d, u, latencyVal, t, protocolVal, cfCodeVal, cfCityVal));
        }

        // Numbered history records
        for (int i = 1; i < 50; i++) {
            Double d_h = null;
            String rawD = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_download");
            if (rawD != null) d_h = StringsKt.toDoubleOrNull(rawD);
            Double u_h = null;
            String rawU = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_upload");
            if (rawU != null) u_h = StringsKt.toDoubleOrNull(rawU);
            long l_h = 0L;
            String rawL = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_latency");
            if (rawL != null) {
                Long lv = StringsKt.toLongOrNull(rawL);
                l_h = lv != null ? lv : 0L;
            }
            Long t_h = null;
            String rawT = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_time");
            if (rawT != null) t_h = StringsKt.toLongOrNull(rawT);
            String prot_h = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_protocol");
            if (prot_h == null) prot_h = "";
            String cfCode_h = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_cf_code");
            if (cfCode_h == null) cfCode_h = "";
            String cfCity_h = MmkvManager.INSTANCE.decodeSettingsString("speed_test_history_" + i + "_cf_city");
            if (cfCity_h == null) cfCity_h = "";

            // The same completeness rule as for the latest record applies to each slot.
            if (d_h != null && u_h != null && t_h != null) {
                prot_h = resolveProtocolName(prot_h);
                double d = d_h.doubleValue();
                double u = u_h.doubleValue();
                long l = l_h;
                long t = t_h.longValue();
                records.add(new SpeedTestRecord(d, u, l, t, prot_h, cfCode_h, cfCity_h));
            }
        }

        // Order the records for display
        List<SpeedTestRecord> sortedRecords = CollectionsKt.sortedWith(records, (a, b) -> Long.compare(b.time, a.time));

        // The list was sorted with b compared before a, so larger epoch times come first; the sort
        // is stable, so equal times keep read order, with the latest record ahead of the slots. An
        // empty list shows only the no-history text.
        if (sortedRecords.isEmpty()) {
            binding.tvNoHistory.setVisibility(View.VISIBLE);
        } else {
            binding.tvNoHistory.setVisibility(View.GONE);

            for (SpeedTestRecord rec : sortedRecords) {
                // Converts dp to pixels; at a density of 2.75 the 8 dp top margin becomes (int)
                // 22.0 = 22 px.
                float dp = getResources().getDisplayMetrics().density;

                // Row container
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, (int) (8 * dp), 0, 0);
                row.setLayoutParams(rowParams);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Despite the name this is 12 dp; it serves as the horizontal padding and as the
                // indicator's right margin, while the vertical padding is 14 dp.
                int pad14 = (int) (12 * dp);
                row.setPadding(pad14, (int) (14 * dp), pad14, (int) (14 * dp));
                row.setBackgroundResource(R.drawable.bg_section);

                // Color based on download speed
                int indicatorColor;
                double dl = rec.download;
                long lat = rec.latency;
                String cfCode = rec.cfCode;
                String cfCity = rec.cfCity;
                // The color bands are: 10 Mbps and above uses the connected color, above 0 and
                // below 10 the switching color, and 0 or less the error color. For example, 7.5
                // gives the switching color.
                if (dl >= 10.0) {
                    indicatorColor = getColor(R.color.colorConnected);
                } else if (dl > 0) {
                    indicatorColor = getColor(R.color.colorSwitching);
                } else {
                    indicatorColor = getColor(R.color.colorError);
                }

                // Color indicator line
                View indicator = new View(this);
                // A fixed 4 by 44 dp bar with 2 dp rounded corners, drawn with its own
                // GradientDrawable so each row can take its own color.
                LinearLayout.LayoutParams indParams = new LinearLayout.LayoutParams(
                        (int) (4 * dp), (int) (44 * dp));
                indParams.setMargins(0, 0, pad14, 0);
                indicator.setLayoutParams(indParams);
                GradientDrawable indBg = new GradientDrawable();
                indBg.setColor(indicatorColor);
                indBg.setCornerRadius(2 * dp);
                indicator.setBackground(indBg);
                row.addView(indicator);

                // Left: date + protocol + CF info + quality
                LinearLayout leftCol = new LinearLayout(this);
                leftCol.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 lets the left column take all width the right column does
                // not use.
                leftCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

                LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
                // Uses the first per-app locale from AppCompatDelegate; when that list is empty,
                // or its first entry is null, BrowserLauncher.defaultLocale() supplies the locale
                // for the date pattern.
                Locale locParam = locales.isEmpty() ? null : locales.get(0);
                if (locParam == null) {
                    Locale defaultLocale = BrowserLauncher.defaultLocale();
                    locParam = defaultLocale;
                }
                DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", locParam);
                TextView tvDate = new TextView(this);
                long timestamp = rec.time;
                // The stored time is treated as epoch milliseconds and formatted in the device's
                // default time zone.
                tvDate.setText(sdf.format(new Date(timestamp)));
                tvDate.setTextColor(getColor(R.color.theme_fg));
                tvDate.setTextSize(14);
                leftCol.addView(tvDate);

                // Protocol tag
                TextView tvProtocol = new TextView(this);
                String proto = rec.protocol;
                // Shows the direct label when the protocol is empty.
                tvProtocol.setText(proto.length() == 0 ? getString(R.string.speed_test_direct) : proto);
                tvProtocol.setTextColor(getColor(R.color.asmo_accent));
                tvProtocol.setTextSize(12);
                leftCol.addView(tvProtocol);

                // CF server info
                if (cfCode.length() > 0 || cfCity.length() > 0) {
                    TextView tvCf = new TextView(this);
                    String cfLabel = cfCity.length() > 0 ? "CF: " + cfCity : "CF: " + cfCode;
                    tvCf.setText(cfLabel);
                    tvCf.setTextColor(getColor(R.color.color_secondary));
                    tvCf.setTextSize(10);
                    leftCol.addView(tvCf);
                }

                // Quality label
                int qualityRes = dl >= 20 ? R.string.speed_good : dl >= 5 ? R.string.speed_medium : R.string.speed_poor;
                TextView tvQuality = new TextView(this);
                tvQuality.setText(getString(qualityRes));
                tvQuality.setTextColor(indicatorColor);
                tvQuality.setTextSize(11);
                leftCol.addView(tvQuality);

                row.addView(leftCol);

                // Right: down + up + latency
                LinearLayout rightCol = new LinearLayout(this);
                rightCol.setOrientation(LinearLayout.VERTICAL);
                rightCol.setGravity(Gravity.END);

                // Values are shown tripled unless the limit is active
                TextView tvDown = new TextView(this);
                double displayDown = LimitController.INSTANCE.isLimited() ? dl : dl * 3;
                // One decimal with rounding, formatted in the default locale, so 12.345 shows as
                // "12.3" and may use a comma separator.
                tvDown.setText(String.format("%.1f Mbps", new Object[]{displayDown}));
                tvDown.setTextColor(getColor(R.color.asmo_accent));
                tvDown.setTextSize(16);
                tvDown.setGravity(Gravity.END);
                rightCol.addView(tvDown);

                // Download label
                TextView tvDlLabel = new TextView(this);
                tvDlLabel.setText(getString(R.string.download));
                tvDlLabel.setTextColor(getColor(R.color.color_secondary));
                tvDlLabel.setTextSize(10);
                tvDlLabel.setGravity(Gravity.END);
                rightCol.addView(tvDlLabel);

                // Upload value
                TextView tvUp = new TextView(this);
                double displayUp = LimitController.INSTANCE.isLimited() ? rec.upload : rec.upload * 3;
                tvUp.setText(String.format("%.1f Mbps", new Object[]{displayUp}));
                tvUp.setTextColor(getColor(R.color.theme_fg));
                tvUp.setTextSize(14);
                tvUp.setGravity(Gravity.END);
                rightCol.addView(tvUp);

                // Upload label
                TextView tvUpLabel = new TextView(this);
                tvUpLabel.setText(getString(R.string.upload));
                tvUpLabel.setTextColor(getColor(R.color.color_secondary));
                tvUpLabel.setTextSize(10);
                tvUpLabel.setGravity(Gravity.END);
                rightCol.addView(tvUpLabel);

                // Latency
                if (lat > 0) {
                    TextView tvLat = new TextView(this);
                    // The long is boxed to Long, which %d accepts.
                    tvLat.setText(String.format("%d ms", new Object[]{lat}));
                    tvLat.setTextColor(getColor(R.color.theme_fg));
                    tvLat.setTextSize(12);
                    tvLat.setGravity(Gravity.END);
                    rightCol.addView(tvLat);

                    TextView tvLatLabel = new TextView(this);
                    tvLatLabel.setText(getString(R.string.latency));
                    tvLatLabel.setTextColor(getColor(R.color.color_secondary));
                    tvLatLabel.setTextSize(10);
                    tvLatLabel.setGravity(Gravity.END);
                    rightCol.addView(tvLatLabel);
                }

                row.addView(rightCol);

                // Rows are appended in sorted order, so the newest result appears at the top.
                binding.layoutHistory.addView(row);
            }
        }

        VpnTunnelHelper.configureActivityUi(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home/up item closes the screen the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
