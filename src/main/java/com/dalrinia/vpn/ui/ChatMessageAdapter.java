package com.dalrinia.vpn.ui;

import app.core.BrowserLauncherBase;
import app.core.CardViewHolder;
import app.core.ChatLinkSpan;
import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;
import kotlin.text.MatchGroupCollection;
import kotlin.jvm.internal.Intrinsics;
import app.core.LinkSpan;
import app.core.LinkUtils;
import app.core.ListAdapterBase;
import app.core.MatchEntry;
import kotlin.text.MatchResult;
import app.core.SequenceIterator;
import app.core.StringUtils;
import app.core.ViewFinder;
import app.core.ViewModelLazy;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalrinia.vpn.site.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChatMessageAdapter extends ListAdapterBase {

    public final AIChatFragment fragment;
    public List messages;

    public ChatMessageAdapter(AIChatFragment fragment) {
        super();
        this.fragment = fragment;
        this.messages = EmptyList.INSTANCE;
    }

    @Override
    public final CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
        int missingId = R.id.cardAiMessage;
        CardView cardAiMessage = (CardView) ViewFinder.findView(view, R.id.cardAiMessage);
        if (cardAiMessage != null) {
            missingId = R.id.cardUserMessage;
            CardView cardUserMessage = (CardView) ViewFinder.findView(view, R.id.cardUserMessage);
            if (cardUserMessage != null) {
                missingId = R.id.tvAiMessage;
                TextView tvAiMessage = (TextView) ViewFinder.findView(view, R.id.tvAiMessage);
                if (tvAiMessage != null) {
                    missingId = R.id.tvUserMessage;
                    TextView tvUserMessage = (TextView) ViewFinder.findView(view, R.id.tvUserMessage);
                    if (tvUserMessage != null) {
                        ViewModelLazy inflate = new ViewModelLazy((FrameLayout) view, cardAiMessage, cardUserMessage, tvAiMessage, tvUserMessage);
                        return new ChatMessageViewHolder(this, inflate);
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onBindViewHolder(CardViewHolder holder, int position) {
        ChatMessageViewHolder chatMessageViewHolder = (ChatMessageViewHolder) holder;
        AIChatFragment.ChatMessage message = (AIChatFragment.ChatMessage) this.messages.get(position);
        ViewModelLazy itemChatMessageBinding = chatMessageViewHolder.binding;
        Intrinsics.checkNotNullParameter(message, "message");
        String str = null;
        if (message.isUser()) {
            ((CardView) itemChatMessageBinding.cardUserMessage).setVisibility(0);
            ((CardView) itemChatMessageBinding.cardAiMessage).setVisibility(8);
            ((TextView) itemChatMessageBinding.tvUserMessage).setText(message.getText());
            return;
        }
        ((CardView) itemChatMessageBinding.cardUserMessage).setVisibility(8);
        ((CardView) itemChatMessageBinding.cardAiMessage).setVisibility(0);
        AIChatFragment aIChatFragment = chatMessageViewHolder.adapter.fragment;
        TextView textView = (TextView) itemChatMessageBinding.tvAiMessage;
        String text = message.getText();
        BrowserLauncherBase urlPattern = LinkUtils.urlPattern;
        Intrinsics.checkNotNullParameter(text, "answer");
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList = new ArrayList();
        Sequence generatorSourceFindAll = BrowserLauncherBase.findAll(LinkUtils.urlPattern, text);
        SequenceIterator sequenceIterator = new SequenceIterator(generatorSourceFindAll);
        int i = 0;
        while (sequenceIterator.hasNext()) {
            MatchEntry matchEntry = (MatchEntry) ((MatchResult) sequenceIterator.next());
            String rawUrl = LinkUtils.extractLink((String) ((MatchGroupCollection) matchEntry.groups()).get(2));
            if (rawUrl != null) {
                String strSubstring = text.substring(i, matchEntry.range().start);
                Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                LinkUtils.appendText(strSubstring, sb, arrayList);
                // Link label: trimmed, markdown emphasis markers normalized
                str = StringUtils.trim(StringUtils.replaceChar(StringUtils.trim((String) ((MatchGroupCollection) matchEntry.groups()).get(1)).toString(), '*', '_')).toString();
                if (str.length() != 0) {
                    if (LinkUtils.tldCheck.matches(str)) {
                        BrowserLauncherBase browserLauncherBase = LinkUtils.domainPattern;
                        // A label that looks like a link must point to the same host as the real URL
                        if (!StringUtils.removePrefix(LinkUtils.normalizeUrl(browserLauncherBase.pattern.matcher(str).find() ? str : "https://" + str), "www.").equals(StringUtils.removePrefix(LinkUtils.normalizeUrl(rawUrl), "www."))) {
                            str = rawUrl;
                        }
                    } else if (!LinkUtils.domainCheck.matches(LinkUtils.normalizeUrl(rawUrl))) {
                        str = rawUrl;
                    }
                } else {
                    str = rawUrl;
                }
                LinkUtils.appendLink(str, rawUrl, sb, arrayList);
                i = matchEntry.range().endInclusive + 1;
            }
        }
        String strSubstring2 = text.substring(i);
        Intrinsics.checkNotNullExpressionValue(strSubstring2, "substring(...)");
        LinkUtils.appendText(strSubstring2, sb, arrayList);
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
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
            spannableString.setSpan(new ChatLinkSpan(aIChatFragment, linkSpan, color), linkSpan.start, linkSpan.end, 33);
        }
        textView.setHighlightColor(0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText((CharSequence) spannableString);
    }

    @Override
    public final int getItemCount() {
        return this.messages.size();
    }
}
