package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/view_connect_indicators.xml. */
public final class IncludeConnectIndicatorsBinding implements ViewBinding {
  public final LinearLayout root;
  public final LinearLayout bypassIndicator;
  public final LinearLayout locationIndicator;
  public final TextView tvIpLabel;
  public final TextView tvLocationLabel;
  public final TextView tvLocationPrimary;
  public final TextView tvLocationSecondary;

  public IncludeConnectIndicatorsBinding(LinearLayout root, LinearLayout bypassIndicator, LinearLayout locationIndicator, TextView tvIpLabel, TextView tvLocationLabel, TextView tvLocationPrimary, TextView tvLocationSecondary) {
    this.root = root;
    this.bypassIndicator = bypassIndicator;
    this.locationIndicator = locationIndicator;
    this.tvIpLabel = tvIpLabel;
    this.tvLocationLabel = tvLocationLabel;
    this.tvLocationPrimary = tvLocationPrimary;
    this.tvLocationSecondary = tvLocationSecondary;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static IncludeConnectIndicatorsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static IncludeConnectIndicatorsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_connect_indicators, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static IncludeConnectIndicatorsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.bypassIndicator;
      LinearLayout bypassIndicator = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (bypassIndicator == null) {
        break missingId;
      }

      id = R.id.locationIndicator;
      LinearLayout locationIndicator = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (locationIndicator == null) {
        break missingId;
      }

      id = R.id.tvIpLabel;
      TextView tvIpLabel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvIpLabel == null) {
        break missingId;
      }

      id = R.id.tvLocationLabel;
      TextView tvLocationLabel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLocationLabel == null) {
        break missingId;
      }

      id = R.id.tvLocationPrimary;
      TextView tvLocationPrimary = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLocationPrimary == null) {
        break missingId;
      }

      id = R.id.tvLocationSecondary;
      TextView tvLocationSecondary = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLocationSecondary == null) {
        break missingId;
      }

      return new IncludeConnectIndicatorsBinding((LinearLayout) rootView, bypassIndicator, locationIndicator, tvIpLabel, tvLocationLabel, tvLocationPrimary, tvLocationSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
