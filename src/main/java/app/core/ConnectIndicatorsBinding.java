package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/fragment_ai_chat.xml. */
public final class ConnectIndicatorsBinding implements ViewBinding {
  public final LinearLayout root;
  public final EditText input;
  public final ProgressBar progress;
  public final RecyclerView recycler;
  public final MaterialButton sendButton;

  public ConnectIndicatorsBinding(LinearLayout root, EditText input, ProgressBar progress, RecyclerView recycler, MaterialButton sendButton) {
    this.root = root;
    this.input = input;
    this.progress = progress;
    this.recycler = recycler;
    this.sendButton = sendButton;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ConnectIndicatorsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ConnectIndicatorsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_ai_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConnectIndicatorsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.input;
      EditText input = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.sendButton;
      MaterialButton sendButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      return new ConnectIndicatorsBinding((LinearLayout) rootView, input, progress, recycler, sendButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
