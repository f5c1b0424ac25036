package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_tasker.xml. */
public final class TaskerBinding implements ViewBinding {
  public final LinearLayout root;
  public final SwitchCompat switchStartService;

  public TaskerBinding(LinearLayout root, SwitchCompat switchStartService) {
    this.root = root;
    this.switchStartService = switchStartService;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static TaskerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TaskerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tasker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TaskerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.switch_start_service;
      SwitchCompat switchStartService = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (switchStartService == null) {
        break missingId;
      }

      return new TaskerBinding((LinearLayout) rootView, switchStartService);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
