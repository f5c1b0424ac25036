/*
 * Renders a list of chat messages in a RecyclerView, where each row holds a user card and an AI
 * card and only one of them is shown. onCreateViewHolder inflates the row and wraps its four
 * required children in an ItemChatMessageBinding. onBindViewHolder shows user text as-is. For AI
 * text, it scans for link matches, uses LinkUtils to rewrite the text into plain text plus
 * LinkSpan ranges, and turns each range into a clickable ChatLinkSpan that holds the fragment.
 * setMessages swaps in a whole new list and rebinds every row.
 */
package com.dalrinia.vpn.ui;

import app.core.ChatLinkSpan;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import app.core.LinkSpan;
import app.core.LinkUtils;
import kotlin.text.MatchResult;
import app.core.ItemChatMessageBinding;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dalrinia.vpn.site.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChatMessageAdapter extends RecyclerView.Adapter {

    public final AIChatFragment fragment;
    /**
     * Raw list of AIChatFragment.ChatMessage items. It starts as the shared empty list, so
     * getItemCount returns 0 until setMessages is called.
     */
    public List messages;

    public ChatMessageAdapter(AIChatFragment fragment) {
        super();
        this.fragment = fragment;
        this.messages = EmptyList.INSTANCE;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
        // missingId is moved forward before each lookup, so when a lookup returns null the
        // exception names the first absent child. For example, if cardUserMessage is absent, the
        // message carries the cardUserMessage resource name.
        int missingId = R.id.cardAiMessage;
        CardView cardAiMessage = (CardView) ViewBindings.findChildViewById(view, R.id.cardAiMessage);
        if (cardAiMessage != null) {
            missingId = R.id.cardUserMessage;
            CardView cardUserMessage = (CardView) ViewBindings.findChildViewById(view, R.id.cardUserMessage);
            if (cardUserMessage != null) {
                missingId = R.id.tvAiMessage;
                TextView tvAiMessage = (TextView) ViewBindings.findChildViewById(view, R.id.tvAiMessage);
                if (tvAiMessage != null) {
                    missingId = R.id.tvUserMessage;
                    TextView tvUserMessage = (TextView) ViewBindings.findChildViewById(view, R.id.tvUserMessage);
                    if (tvUserMessage != null) {
                        ItemChatMessageBinding inflate = new ItemChatMessageBinding((FrameLayout) view, cardAiMessage, cardUserMessage, tvAiMessage, tvUserMessage);
                        return new ChatMessageViewHolder(this, inflate);
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessageViewHolder chatMessageViewHolder = (ChatMessageViewHolder) holder;
        AIChatFragment.ChatMessage message = (AIChatFragment.ChatMessage) this.messages.get(position);
        ItemChatMessageBinding itemChatMessageBinding = chatMessageViewHolder.binding;
        Intrinsics.checkNotNullParameter(message, "message");
        String str = null;
        // Both cards exist in every row, so each bind must set both visibilities; otherwise a
        // recycled row would keep the previous sender's card visible.
        if (message.isUser()) {
            itemChatMessageBinding.cardUserMessage.setVisibility(View.VISIBLE);
            itemChatMessageBinding.cardAiMessage.setVisibility(View.GONE);
            itemChatMessageBinding.tvUserMessage.setText(message.getText());
            return;
        }
        itemChatMessageBinding.cardUserMessage.setVisibility(View.GONE);
        itemChatMessageBinding.cardAiMessage.setVisibility(View.VISIBLE);
        AIChatFragment aIChatFragment = chatMessageViewHolder.adapter.fragment;
        TextView textView = itemChatMessageBinding.tvAiMessage;
        String text = message.getText();
        Regex urlPattern = LinkUtils.urlPattern;
        Intrinsics.checkNotNullParameter(text, "answer");
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList = new ArrayList();
        // i marks the end of the text already copied. Each accepted match copies the plain text
        // before it, then its link, and then moves i past the match.
        Iterator<MatchResult> sequenceIterator = LinkUtils.urlPattern.findAll(text, 0).iterator();
        int i = 0;
        while (sequenceIterator.hasNext()) {
            MatchResult matchEntry = sequenceIterator.next();
            String rawUrl = LinkUtils.extractLink(matchEntry.getGroupValues().get(2));
            // When extractLink yields null, i is not advanced, so the whole matched markup is
            // later copied as plain text along with the next chunk.
            if (rawUrl != null) {
                String strSubstring = text.substring(i, matchEntry.getRange().getFirst());
                Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                LinkUtils.appendText(strSubstring, sb, arrayList);
                // Link label: trimmed, markdown emphasis markers (*) removed
                str = StringsKt.trim(StringsKt.replace(StringsKt.trim(matchEntry.getGroupValues().get(1)).toString(), "*", "", false)).toString();
                // A label left empty, such as "**", shows the raw URL instead. A label such as "
                // **Docs** " becomes "Docs" and goes on to the checks below.
                if (str.length() != 0) {
                    if (LinkUtils.tldCheck.matches(str)) {
                        Regex browserLauncherBase = LinkUtils.domainPattern;
                        // A label that looks like a link must point to the same host as the real URL
                        if (!StringsKt.removePrefix(LinkUtils.normalizeUrl(browserLauncherBase.toPattern().matcher(str).find() ? str : "https://" + str), "www.").equals(StringsKt.removePrefix(LinkUtils.normalizeUrl(rawUrl), "www."))) {
                            str = rawUrl;
                        }
                    } else if (!LinkUtils.domainCheck.matches(LinkUtils.normalizeUrl(rawUrl))) {
                        str = rawUrl;
                    }
                } else {
                    str = rawUrl;
                }
                LinkUtils.appendLink(str, rawUrl, sb, arrayList);
                // getRange().getLast() is inclusive, so adding 1 resumes right after the match; a
                // match over indices 5..20 sets i to 21.
                i = matchEntry.getRange().getLast() + 1;
            }
        }
        // Copies whatever follows the last accepted match, or the entire text when no match was
        // accepted.
        String strSubstring2 = text.substring(i);
        Intrinsics.checkNotNullExpressionValue(strSubstring2, "substring(...)");
        LinkUtils.appendText(strSubstring2, sb, arrayList);
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        // No collected spans means plain text. Clearing the movement method drops any link
        // handling a recycled view may still carry.
        if (arrayList.isEmpty()) {
            textView.setMovementMethod(null);
            textView.setText(string);
            return;
        }
        int color = textView.getContext().getColor(R.color.asmo_accent_light);
        SpannableString spannableString = new SpannableString(string);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            LinkSpan linkSpan = (LinkSpan) it.next();
            // Each span covers its LinkSpan start..end in the built string. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE, so the span does not grow at its edges.
            spannableString.setSpan(new ChatLinkSpan(aIChatFragment, linkSpan, color), linkSpan.start, linkSpan.end, 33);
        }
        // A transparent highlight color hides the tint shown on a pressed link. The movement
        // method is what routes taps to the spans.
        textView.setHighlightColor(0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText((CharSequence) spannableString);
    }

    /**
     * Keeps the passed list itself, not a copy, and rebinds every row; later changes to that list
     * appear only after another notify call.
     */
    public final void setMessages(List messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return this.messages.size();
    }
}
