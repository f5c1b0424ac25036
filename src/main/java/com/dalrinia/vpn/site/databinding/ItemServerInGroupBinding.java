package com.dalrinia.vpn.site.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/item_server_in_group.xml. */
public final class ItemServerInGroupBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView btnDelete;
  public final TextView tvPing;
  public final TextView tvServerAddress;
  public final TextView tvServerName;
  public final View viewSelectedIndicator;
  public final View viewSpeedStatus;

  public ItemServerInGroupBinding(LinearLayout root, ImageView btnDelete, TextView tvPing, TextView tvServerAddress, TextView tvServerName, View viewSelectedIndicator, View viewSpeedStatus) {
    this.root = root;
    this.btnDelete = btnDelete;
    this.tvPing = tvPing;
    this.tvServerAddress = tvServerAddress;
    this.tvServerName = tvServerName;
    this.viewSelectedIndicator = viewSelectedIndicator;
    this.viewSpeedStatus = viewSpeedStatus;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ItemServerInGroupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemServerInGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_server_in_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemServerInGroupBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvPing;
      TextView tvPing = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      id = R.id.tvServerAddress;
      TextView tvServerAddress = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvServerAddress == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.viewSelectedIndicator;
      View viewSelectedIndicator = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedIndicator == null) {
        break missingId;
      }

      id = R.id.viewSpeedStatus;
      View viewSpeedStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (viewSpeedStatus == null) {
        break missingId;
      }

      return new ItemServerInGroupBinding((LinearLayout) rootView, btnDelete, tvPing, tvServerAddress, tvServerName, viewSelectedIndicator, viewSpeedStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
