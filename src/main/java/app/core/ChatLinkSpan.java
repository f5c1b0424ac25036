package app.core;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import com.dalrinia.vpn.ui.AIChatFragment;

/** Clickable link in a chat answer: accent colour, underlined, opens the link in the browser. */
public final class ChatLinkSpan extends ClickableSpan {
    public final AIChatFragment fragment;
    public final LinkSpan link;
    public final int color;

    public ChatLinkSpan(AIChatFragment fragment, LinkSpan link, int color) {
        this.fragment = fragment;
        this.link = link;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
        } catch (Exception e) {
            // no browser or fragment detached: the tap does nothing
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(true);
    }
}
