/*
 * Shows one legal document (privacy policy, terms of service or license agreement) in a WebView,
 * chosen by the "document_type" intent extra. onCreate sets documentType, the title and the
 * WebView settings, then calls loadDocument. loadDocument uses a SharedPreferences copy of the
 * document if it is under 24 hours old and was stored for the current language. It renders that
 * copy at once and still launches a LegalDocumentsLoader. On a cache miss it only launches a
 * loader. showHtml, showEmptyState and cacheLegalDocuments switch the three views and write the
 * cache that loadDocument reads.
 */
package com.dalrinia.vpn.ui;

import app.core.ActionDispatcher;
import app.core.BrowserLauncher;
import app.core.EdgeToEdgeKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.core.LegalBinding;
import app.core.LegalDocumentClickListener;
import app.core.LegalDocumentsLoader;
import app.core.LegalWebViewClient;
import app.core.VpnTunnelHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.LegalDocumentsResponse;

import java.util.Locale;

public final class LegalActivity extends BaseActivity {

    /**
     * The first call builds the LegalBinding through the lazy delegate, and later calls return
     * that same instance.
     */
    public final LegalBinding binding() {
        return (LegalBinding) binding.getValue();
    }

    public final Lazy binding = LazyKt.lazy(new ActionDispatcher(this, 8));
    /**
     * Set once in onCreate. loadDocument and the title switch throw if it is read before then.
     */
    public String documentType;

    public static final int DEFAULT_VALUE = 0;

    /**
     * Static, so it is called with the activity passed in. It hides both the loading and content
     * views and leaves only the empty view.
     */
    public static final void showEmptyState(LegalActivity activity) {
        // Only the empty view remains on screen.
        activity.binding().loadingView.setVisibility(View.GONE);
        activity.binding().webView.setVisibility(View.GONE);
        activity.binding().emptyView.setVisibility(View.VISIBLE);
    }

    public final void showHtml(String html) {
        String trim = StringsKt.trim(html).toString();
        boolean z = true;
        // After trimming, input that already starts with <!DOCTYPE or <html (ignoring case) is
        // loaded as is. For example, "  <HTML><body>…" is not wrapped, while "<p>Hi</p>" is.
        if (!StringsKt.startsWith(trim, "<!DOCTYPE", true)) {
            if (!StringsKt.startsWith(StringsKt.trim(html).toString(), "<html", true)) {
                z = false;
            }
            if (!z) {
                // A fragment is placed in the body of a full page with a dark style sheet and a
                // device-width viewport. trimIndent strips the shared leading indentation of the
                // template.
                html = StringsKt.trimIndent("\n            <!DOCTYPE html>\n            <html>\n            <head>\n                <meta charset=\"UTF-8\">\n                <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n                <style>\n                    body {\n                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;\n                        font-size: 14px;\n                        line-height: 1.6;\n                        color: #e0e0e0;\n                        background-color: #1e1e2e;\n                        padding: 16px;\n                        margin: 0;\n                    }\n                    h1, h2, h3, h4, h5, h6 {\n                        color: #ffffff;\n                        margin-top: 24px;\n                        margin-bottom: 12px;\n                    }\n                    h1 { font-size: 24px; }\n                    h2 { font-size: 20px; }\n                    h3 { font-size: 18px; }\n                    p { margin-bottom: 12px; }\n                    ul, ol {\n                        padding-left: 24px;\n                        margin-bottom: 12px;\n                    }\n                    li { margin-bottom: 6px; }\n                    a { color: #4fc3f7; }\n                    strong, b { color: #ffffff; }\n                </style>\n            </head>\n            <body>\n                " + html + "\n            </body>\n            </html>\n            ");
            }
        }
        // No base URL is given, so relative links in the content have no document location to
        // resolve against.
        binding().webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        binding().loadingView.setVisibility(View.GONE);
        binding().emptyView.setVisibility(View.GONE);
        binding().webView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading state first, so the user sees a spinner whether the content comes from the
     * cache or from a loader.
     */
    public final void loadDocument() {
        binding().loadingView.setVisibility(View.VISIBLE);
        binding().webView.setVisibility(View.GONE);
        binding().emptyView.setVisibility(View.GONE);

        // Mode 0 is MODE_PRIVATE. cacheLegalDocuments writes the same file and keys.
        SharedPreferences cache = getSharedPreferences("legal_docs_cache", 0);
        long cachedAt = cache.getLong("cache_timestamp", 0L);
        String cachedLang = cache.getString("cache_lang", null);
        boolean langMatch = Intrinsics.areEqual(cachedLang, currentLocaleTag());

        String cached = null;
        // 86,400,000 ms is 24 hours. A missing timestamp reads as 0, so the elapsed time is huge
        // and the cache is skipped. A missing language is null and never equals the tag. For
        // example, a copy stored in "en" and read 23 hours later in "en" is used, but in "de" it
        // is not.
        if (langMatch && System.currentTimeMillis() - cachedAt <= 86400000L) {
            String str = documentType;
            if (str == null) {
                Intrinsics.throwUninitializedPropertyAccessException("documentType");
                throw null;
            }
            // Picks the cache key for the document type. Any other type leaves cached null, so
            // only the loader path runs.
            switch (str.hashCode()) {
                case -2083367419: if (str.equals("terms_of_service")) { cached = cache.getString("cached_terms_of_service", null); } break;
                case -107531380: if (str.equals("license_agreement")) { cached = cache.getString("cached_license_agreement", null); } break;
                case 926873033: if (str.equals("privacy_policy")) { cached = cache.getString("cached_privacy_policy", null); } break;
            }
        }

        // A cached copy is shown at once, and a loader still runs on the IO dispatcher.
        // lifecycleScope cancels it when the activity is destroyed.
        if (cached != null) {
            showHtml(cached);
            CoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this);
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new LegalDocumentsLoader(this, 1));
            return;
        }

        // On a miss, the loader inherits the lifecycle scope's main-thread dispatcher instead of
        // IO.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LegalDocumentsLoader(this, 0));
    }

    /**
     * Used both when writing and when checking cache_lang, so the two sides compare the same form.
     */
    public static String currentLocaleTag() {
        LocaleListCompat localeList = AppCompatDelegate.getApplicationLocales();
        Intrinsics.checkNotNullExpressionValue(localeList, "getApplicationLocales(...)");
        LocaleListCompat list = localeList;
        // An empty app-locale list falls back to BrowserLauncher.defaultLocale().
        Locale locale = list.isEmpty() ? null : list.get(0);
        if (locale == null) {
            locale = BrowserLauncher.defaultLocale();
        }
        String language = locale.getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
        Locale root = Locale.ROOT;
        // Keeps only the language, lowercased with ROOT rules so no locale-specific casing
        // applies. Both en-US and en-GB give "en" and share one cache.
        String lowercase = language.toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowercase, "toLowerCase(...)");
        return lowercase;
    }

    /**
     * Static, taking the activity and response as arguments.
     */
    public static final void cacheLegalDocuments(LegalActivity activity, LegalDocumentsResponse resp) {
        SharedPreferences.Editor ed = activity.getSharedPreferences("legal_docs_cache", 0).edit();
        String privacyPolicy = resp.getPrivacyPolicy();
        // A null field leaves the earlier stored copy in place. The timestamp and language below
        // are still refreshed for every document.
        if (privacyPolicy != null) {
            ed.putString("cached_privacy_policy", privacyPolicy);
        }
        String termsOfService = resp.getTermsOfService();
        if (termsOfService != null) {
            ed.putString("cached_terms_of_service", termsOfService);
        }
        String licenseAgreement = resp.getLicenseAgreement();
        if (licenseAgreement != null) {
            ed.putString("cached_license_agreement", licenseAgreement);
        }
        ed.putLong("cache_timestamp", System.currentTimeMillis());
        ed.putString("cache_lang", currentLocaleTag());
        // apply() writes to disk asynchronously.
        ed.apply();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding().root);
        EdgeToEdgeKt.applyEdgeToEdge(this, findViewById(R.id.appHeader));
        // A missing extra defaults to the privacy policy.
        String stringExtra = getIntent().getStringExtra("document_type");
        if (stringExtra == null) {
            stringExtra = "privacy_policy";
        }
        documentType = stringExtra;
        TextView textView = binding().titleView;
        String str = documentType;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("documentType");
            throw null;
        }
        // A hash match alone is not enough: equals must also pass, and any unknown type gets the
        // generic legal_document title.
        switch (str.hashCode()) {
            case -2083367419: if (str.equals("terms_of_service")) { stringExtra = getString(R.string.terms_of_service); break; } stringExtra = getString(R.string.legal_document); break;
            case -107531380: if (str.equals("license_agreement")) { stringExtra = getString(R.string.license_agreement); break; } stringExtra = getString(R.string.legal_document); break;
            case 926873033: if (str.equals("privacy_policy")) { stringExtra = getString(R.string.privacy_policy); break; } stringExtra = getString(R.string.legal_document); break;
            default: stringExtra = getString(R.string.legal_document); break;
        }
        textView.setText(stringExtra);
        // All three buttons share one listener class, told apart by the index 0, 1 or 2.
        binding().backButton.setOnClickListener(new LegalDocumentClickListener(this, 0));
        binding().secondButton.setOnClickListener(new LegalDocumentClickListener(this, 1));
        binding().thirdButton.setOnClickListener(new LegalDocumentClickListener(this, 2));
        WebView wv = binding().webView;
        wv.setWebViewClient(new LegalWebViewClient());
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // 2 is WebSettings.LOAD_NO_CACHE, so the WebView does not use its HTTP cache.
        ws.setCacheMode(2);
        // Paints the WebView with the app surface colour, so any area the page does not cover
        // matches the screen.
        wv.setBackgroundColor(wv.getResources().getColor(R.color.asmo_surface, getTheme()));
        // Runs after the WebView is configured, so even a cache hit renders with these settings.
        loadDocument();
        VpnTunnelHelper.configureActivityUi(this);
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before super.onDestroy() tears down the activity.
        binding().webView.destroy();
        super.onDestroy();
    }
}
