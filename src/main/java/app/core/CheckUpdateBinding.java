package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_check_update.xml. */
public final class CheckUpdateBinding implements ViewBinding {
  public final ScrollView root;
  public final SwitchCompat checkPreRelease;
  public final LinearLayout layoutCheckUpdate;
  public final TextView tvVersion;

  public CheckUpdateBinding(ScrollView root, SwitchCompat checkPreRelease, LinearLayout layoutCheckUpdate, TextView tvVersion) {
    this.root = root;
    this.checkPreRelease = checkPreRelease;
    this.layoutCheckUpdate = layoutCheckUpdate;
    this.tvVersion = tvVersion;
  }

  @Override
  public ScrollView getRoot() {
    return root;
  }

  public static CheckUpdateBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CheckUpdateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_check_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CheckUpdateBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.check_pre_release;
      SwitchCompat checkPreRelease = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (checkPreRelease == null) {
        break missingId;
      }

      id = R.id.layout_check_update;
      LinearLayout layoutCheckUpdate = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckUpdate == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new CheckUpdateBinding((ScrollView) rootView, checkPreRelease, layoutCheckUpdate, tvVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
