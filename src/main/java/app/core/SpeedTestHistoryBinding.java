package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_speed_test_history.xml. */
public final class SpeedTestHistoryBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView btnBack;
  public final LinearLayout layoutHistory;
  public final TextView tvNoHistory;

  public SpeedTestHistoryBinding(LinearLayout root, ImageView btnBack, LinearLayout layoutHistory, TextView tvNoHistory) {
    this.root = root;
    this.btnBack = btnBack;
    this.layoutHistory = layoutHistory;
    this.tvNoHistory = tvNoHistory;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static SpeedTestHistoryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SpeedTestHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_speed_test_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SpeedTestHistoryBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.layoutHistory;
      LinearLayout layoutHistory = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      id = R.id.tvNoHistory;
      TextView tvNoHistory = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvNoHistory == null) {
        break missingId;
      }

      return new SpeedTestHistoryBinding((LinearLayout) rootView, btnBack, layoutHistory, tvNoHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
