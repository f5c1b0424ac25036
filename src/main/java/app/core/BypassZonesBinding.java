package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_bypass_zones.xml. */
public final class BypassZonesBinding implements ViewBinding {
  public final LinearLayout root;
  public final LinearLayout zonesContainer;

  public BypassZonesBinding(LinearLayout root, LinearLayout zonesContainer) {
    this.root = root;
    this.zonesContainer = zonesContainer;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static BypassZonesBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BypassZonesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_bypass_zones, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BypassZonesBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.zonesContainer;
      LinearLayout zonesContainer = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (zonesContainer == null) {
        break missingId;
      }

      return new BypassZonesBinding((LinearLayout) rootView, zonesContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
