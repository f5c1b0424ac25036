/*
 * Holds one chat row: its binding, whose FrameLayout root becomes the item view, and a reference
 * back to the adapter, which onBindViewHolder uses to reach the fragment for link spans.
 */
package com.dalrinia.vpn.ui;

import app.core.ItemChatMessageBinding;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.FrameLayout;

public final class ChatMessageViewHolder extends RecyclerView.ViewHolder {
    public final ChatMessageAdapter adapter;
    public final ItemChatMessageBinding binding;

    public ChatMessageViewHolder(ChatMessageAdapter chatMessageAdapter, ItemChatMessageBinding viewModelLazy) {
        super((FrameLayout) viewModelLazy.root);
        this.adapter = chatMessageAdapter;
        this.binding = viewModelLazy;
    }
}
