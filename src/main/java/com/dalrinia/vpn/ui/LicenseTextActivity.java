/*
 * Shows one bundled open-source license: it turns the "license_id" extra into the asset path
 * licenses/license_<id>.html and reads that asset as UTF-8. It takes the page title from the first
 * <h2> and renders the HTML in a WebView with JavaScript off. A missing or unreadable asset leaves
 * the page blank and uses the generic open_source_licenses title.
 */
package com.dalrinia.vpn.ui;

import app.core.ActionDispatcher;
import app.core.ClickDispatcher;
import app.core.EdgeToEdgeKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.core.LicenseTextBinding;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;


import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.dalrinia.vpn.site.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseTextActivity extends BaseActivity {

    public final LicenseTextBinding binding() {
        return (LicenseTextBinding) binding.getValue();
    }

    /**
     * Built once on the first binding() call through ActionDispatcher(this, 10).
     */
    public final Lazy binding = LazyKt.lazy(new ActionDispatcher(this, 10));

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding().root);
        EdgeToEdgeKt.applyEdgeToEdge(this, findViewById(R.id.appHeader));
        binding().backButton.setOnClickListener(new ClickDispatcher(this, 11));

        // Keep only letters, digits, '-' and '_' so the id cannot point outside 'licenses/'.
        String rawId = getIntent().getStringExtra("license_id");
        if (rawId == null) rawId = "";
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawId.length(); i++) {
            char c = rawId.charAt(i);
            // isLetterOrDigit also accepts non-ASCII letters. For example, "mit/../x" becomes
            // "mitx".
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            }
        }
        String licenseId = sb.toString();

        // An empty or fully filtered id gives "licenses/license_.html".
        String assetPath = "licenses/license_" + licenseId + ".html";

        String html;
        try {
            InputStream inputStream = getAssets().open(assetPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
            try {
                // On success the reader is closed just after the try. On failure it is closed here
                // and the original error is rethrown to the outer catch.
                html = TextStreamsKt.readText(reader);
            } catch (Throwable t) {
                // closes the reader, keeping t as the primary failure
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            reader.close();
        } catch (Exception e) {
            // Asset may not exist for unknown IDs — show empty content gracefully
            html = "";
        }

        // Matches only a bare, case-sensitive <h2> tag on a single line, and only the first one.
        // For example, "<h2> Apache License </h2>" gives "Apache License".
        Matcher h2m = Pattern.compile("<h2>(.*?)</h2>").matcher(html);
        String title = h2m.find() ? StringsKt.trim(h2m.group(1)).toString() : null;
        binding().titleView.setText(title != null && !StringsKt.isBlank(title) ? title : getString(R.string.open_source_licenses));

        WebSettings webSettings = binding().webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Blank HTML is never loaded. The WebView is still shown, empty.
        if (!StringsKt.isBlank(html)) {
            // The asset-root base URL lets relative links in the license resolve to other bundled
            // assets.
            binding().webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
        binding().loadingView.setVisibility(View.GONE);
        binding().webView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before super.onDestroy() tears down the activity.
        binding().webView.destroy();
        super.onDestroy();
    }
}
