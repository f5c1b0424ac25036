package com.dalrinia.vpn.ui;

import app.core.ActionDispatcher;
import app.core.BypassPolicy;
import app.core.ClickDispatcher;
import app.core.LazyFactory;
import app.core.LicenseTextBinding;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import app.core.ReaderUtils;
import app.core.StringUtils;

import app.core.ff2;
import app.core.j10;
import app.core.u53;
import app.core.z5;

import android.os.Build;
import android.os.Bundle;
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

    public final u53 binding = LazyFactory.lazy(new ActionDispatcher(this, 10));

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding().root);
        ff2.c(this, findViewById(R.id.appHeader));
        binding().backButton.setOnClickListener(new ClickDispatcher(this, 11));

        // Keep only letters, digits, '-' and '_' so the id cannot point outside 'licenses/'.
        String rawId = getIntent().getStringExtra("license_id");
        if (rawId == null) rawId = "";
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawId.length(); i++) {
            char c = rawId.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            }
        }
        String licenseId = sb.toString();

        String assetPath = "licenses/license_" + licenseId + ".html";

        String html;
        try {
            InputStream inputStream = getAssets().open(assetPath);
            // 8192 characters is the buffer size.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, j10.a_3), 8192);
            try {
                html = ReaderUtils.readAll(reader);
            } catch (Throwable t) {
                // closes the reader, keeping t as the primary failure
                z5.k(reader, t);
                throw t;
            }
            reader.close();
        } catch (Exception e) {
            // Asset may not exist for unknown IDs — show empty content gracefully
            html = "";
        }

        // Takes the first h2 only; without DOTALL, a heading split across lines does not match.
        Matcher h2m = Pattern.compile("<h2>(.*?)</h2>").matcher(html);
        MatchResult h2r = BypassPolicy.find(h2m, 0, html);
        String title = h2r != null ? StringUtils.trimmed((String) ((MatchGroupCollection) h2r.getGroups()).get(1)).toString() : null;
        binding().titleView.setText(title != null && !StringUtils.isBlank(title) ? title : getString(R.string.open_source_licenses));

        WebSettings webSettings = binding().webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        if (!StringUtils.isBlank(html)) {
            // The asset base URL lets relative links and images in the license resolve inside the
            // app's assets.
            binding().webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
        // The spinner is hidden even when no content was loaded.
        binding().loadingView.setVisibility(8);
        binding().webView.setVisibility(0);
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= 26) {
            binding().webView.destroy();
        }
        super.onDestroy();
    }
}
