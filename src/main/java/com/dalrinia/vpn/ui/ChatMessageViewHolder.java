package com.dalrinia.vpn.ui;

import app.core.CardViewHolder;
import app.core.ViewModelLazy;

import android.widget.FrameLayout;

public final class ChatMessageViewHolder extends CardViewHolder {
    public final ChatMessageAdapter adapter;
    public final ViewModelLazy binding;

    public ChatMessageViewHolder(ChatMessageAdapter chatMessageAdapter, ViewModelLazy viewModelLazy) {
        super((FrameLayout) viewModelLazy.root);
        this.adapter = chatMessageAdapter;
        this.binding = viewModelLazy;
    }
}
