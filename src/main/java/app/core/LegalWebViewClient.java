package app.core;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Links tapped inside a legal document open in the browser, never inside the document view. */
public final class LegalWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        } catch (Exception e) {
            // no app can open the link: it is ignored
        }
        return true;
    }
}
