package app.core;

import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

/** View binding of layout/item_chat_message.xml. */
public final class ItemChatMessageBinding implements ViewBinding {
  public final FrameLayout root;
  public final CardView cardAiMessage;
  public final CardView cardUserMessage;
  public final TextView tvAiMessage;
  public final TextView tvUserMessage;

  public ItemChatMessageBinding(FrameLayout root, CardView cardAiMessage, CardView cardUserMessage, TextView tvAiMessage, TextView tvUserMessage) {
    this.root = root;
    this.cardAiMessage = cardAiMessage;
    this.cardUserMessage = cardUserMessage;
    this.tvAiMessage = tvAiMessage;
    this.tvUserMessage = tvUserMessage;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }
}
