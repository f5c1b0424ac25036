/*
 * Turns an incoming share or deep link into a config import, then leaves for the app's main
 * screen. onCreate passes the text of a plain-text SEND to handleUrl, and handles a VIEW link by
 * its host. For "link-code" it asks for confirmation in a dialog; for "install-config" and
 * "install-sub" it passes the "url" query value and the link's fragment to handleUrl. handleUrl
 * checks the URL's scheme against supportedSchemes both before and after URL-decoding, then starts
 * ImportConfigTask on the IO dispatcher with the URL in a shared holder. Every other path ends in
 * launchHome, including failures. The dialog path returns early and leaves launchHome to its
 * Cancel button and cancel listener.
 */
package com.dalrinia.vpn.ui;

import androidx.appcompat.app.AlertDialog;
import app.core.ActionDispatcher;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import app.core.DialogClickHandler;
import kotlinx.coroutines.Dispatchers;
import app.core.ImportConfigTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.core.LogHelper2;
import kotlin.collections.SetsKt;
import app.core.ToastHelper;
import app.core.UrlSchemeBinding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.site.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Set;

public final class UrlSchemeActivity extends BaseActivity {
    public static final int STABLE;

    /**
     * Lazily built view binding. It is first read in onCreate, where its root becomes the content
     * view.
     */
    public final Lazy binding = LazyKt.lazy(new ActionDispatcher(this, 26));
    /**
     * Allowlist of lowercase schemes. handleUrl lowercases the parsed scheme with Locale.ROOT
     * before looking it up, so "VLESS" and "vless" are treated alike.
     */
    public final Set supportedSchemes = SetsKt.setOf(new String[]{"https", "http", "vless", "vmess", "trojan", "ss", "wireguard", "wg",
            "tuic", "hysteria2", "hy2"});

    static {
        STABLE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(((UrlSchemeBinding) binding.getValue()).root);

        try {
            // Handle incoming intent data
            Intent intent = getIntent();
            // Only shares typed "text/plain" with a non-null EXTRA_TEXT are handled; any other
            // share goes straight to launchHome with no message.
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND")) {
                if ("text/plain".equals(intent.getType())) {
                    String stringExtra = getIntent().getStringExtra("android.intent.extra.TEXT");
                    if (stringExtra != null) {
                        handleUrl(stringExtra, null);
                    }
                }
            } else if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
                Uri data = intent.getData();
                String host = data != null ? data.getHost() : null;
                if (host != null) {
                    // The hash switch only narrows down the host. equals then confirms it, since
                    // distinct strings can share a hash, and a mismatch shows the failure toast.
                    switch (host.hashCode()) {
                        case -1670968352:
                            if (host.equals("link-code")) {
                                // A missing "code" parameter becomes an empty string, which is
                                // still handed to the dialog's OK handler.
                                String str = "";
                                Uri data2 = getIntent().getData();
                                String queryParameter = data2 != null ? data2.getQueryParameter("code") : null;
                                if (queryParameter != null) {
                                    str = queryParameter;
                                }
                                final String code = str;
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.account_link_title);
                                builder.setMessage(R.string.account_link_merge_desc);
                                builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(this, 3, code));
                                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> launchHome());
                                builder.setOnCancelListener(dialog -> launchHome());
                                builder.show();
                                // Returning here keeps launchHome from finishing the activity
                                // while the dialog is showing. Cancel, back, or an outside tap go
                                // home instead.
                                return;
                            } else {
                                ToastHelper.showToast(this, R.string.toast_failure);
                            }
                            break;
                        case -132361292:
                            if (host.equals("install-config")) {
                                String str2 = null;
                                String str3 = "";
                                Uri data2 = getIntent().getData();
                                // An unencoded '#' in the inner URL ends the deep link's query, so
                                // the part after it arrives as the deep link's fragment. That
                                // fragment is read here and passed along so handleUrl can reattach
                                // it.
                                String queryParameter2 = data2 != null ? data2.getQueryParameter("url") : null;
                                if (queryParameter2 != null) {
                                    str3 = queryParameter2;
                                }
                                if (data2 != null) {
                                    str2 = data2.getFragment();
                                }
                                handleUrl(str3, str2);
                            } else {
                                ToastHelper.showToast(this, R.string.toast_failure);
                            }
                            break;
                        case 2142376718:
                            if (host.equals("install-sub")) {
                                String str4 = "";
                                String str5 = null;
                                // Same handling as install-config; both feed the same handleUrl
                                // import path.
                                Uri data3 = getIntent().getData();
                                String queryParameter3 = data3 != null ? data3.getQueryParameter("url") : null;
                                if (queryParameter3 != null) {
                                    str4 = queryParameter3;
                                }
                                if (data3 != null) {
                                    str5 = data3.getFragment();
                                }
                                handleUrl(str4, str5);
                            } else {
                                ToastHelper.showToast(this, R.string.toast_failure);
                            }
                            break;
                        default:
                            ToastHelper.showToast(this, R.string.toast_failure);
                            break;
                    }
                } else {
                    ToastHelper.showToast(this, R.string.toast_failure);
                }
            }
            // launchHome runs as soon as handleUrl returns, without waiting for the launched
            // import.
            launchHome();
        } catch (Exception e) {
            Log.e("com.dalrinia.vpn.site", "Error processing URL scheme", e);
            ToastHelper.showToast(this, R.string.toast_failure);
            launchHome();
        }
    }

    public final void launchHome() {
        try {
            MmkvManager manager = MmkvManager.INSTANCE;
            // Both onboarding flags must be set to go to SimpleConnectActivity; if either is
            // false, SplashActivity opens instead.
            Class activityClass = manager.hasSeenOnboarding() && manager.hasCompletedInitSetup() ? SimpleConnectActivity.class : SplashActivity.class;
            Intent intent = new Intent(this, activityClass);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(0x14000000);
            startActivity(intent);
            // finish() runs only after startActivity returns. If starting the activity fails, the
            // error is logged and this activity stays open.
            finish();
        } catch (Exception e) {
            Log.e("com.dalrinia.vpn.site", "Error processing URL scheme", e);
        }
    }

    public final void handleUrl(String url, String fragment) throws UnsupportedEncodingException {
        String fragment2 = fragment;
        // An empty URL, such as an install link without "url", is ignored silently and no toast is
        // shown.
        if (url.length() == 0) {
            return;
        }
        Uri uri = Uri.parse(url);
        String s = uri != null ? uri.getScheme() : null;
        if (s != null) {
            String lowerCase = s.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            s = lowerCase;
        }
        String scheme = s;
        // A null scheme is allowed through to decoding, while a present but unlisted scheme is
        // rejected with a toast.
        if (scheme != null && !this.supportedSchemes.contains(scheme)) {
            LogHelper2.log("UrlSchemeActivity: rejected URL with raw scheme '", scheme, "'", "com.dalrinia.vpn.site");
            ToastHelper.showToast(this, R.string.toast_failure);
            return;
        }
        Ref.ObjectRef<String> urlHolder = new Ref.ObjectRef<>();
        String decoded = scheme == null ? URLDecoder.decode(url, "UTF-8") : url;
        urlHolder.element = decoded;
        Uri uri2 = Uri.parse(decoded);
        String s2 = uri2 != null ? uri2.getScheme() : null;
        if (s2 != null) {
            String lowerCase2 = s2.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
            s2 = lowerCase2;
        }
        String scheme2 = s2;
        // Decoding can reveal a scheme hidden by percent-encoding, so the decoded form is checked
        // against the same allowlist.
        if (scheme2 != null && !this.supportedSchemes.contains(scheme2)) {
            LogHelper2.log("UrlSchemeActivity: rejected URL with decoded scheme '", scheme2, "'", "com.dalrinia.vpn.site");
            ToastHelper.showToast(this, R.string.toast_failure);
            return;
        }
        if (uri2 != null) {
            String fragment3 = uri2.getFragment();
            if ((fragment3 == null || fragment3.length() == 0) && fragment2 != null && fragment2.length() != 0) {
                urlHolder.element = urlHolder.element + "#" + fragment2;
            }
            // The task gets the holder rather than the string and runs on the IO dispatcher inside
            // this activity's lifecycle scope.
            CoroutineScope scope = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this);
            CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ImportConfigTask(urlHolder, this));
        }
    }
}
