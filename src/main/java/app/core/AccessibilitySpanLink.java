/*
 * Clickable text span that, when tapped, asks the host's accessibility provider to perform a fixed
 * action on behalf of this span.
 */
package app.core;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilitySpanLink extends ClickableSpan {
    public final int actionId;
    public final AccessibilityHost nodeProvider;
    public final int spanId;

    public AccessibilitySpanLink(int i, AccessibilityHost accessibilityHost, int i2) {
        this.spanId = i;
        this.nodeProvider = accessibilityHost;
        this.actionId = i2;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        // The span id goes in as the action's argument, since actionId alone does not identify
        // which span was clicked.
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        this.nodeProvider.provider.performAction(this.actionId, bundle);
    }
}
