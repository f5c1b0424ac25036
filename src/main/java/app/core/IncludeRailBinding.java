package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/view_rail.xml. */
public final class IncludeRailBinding implements ViewBinding {
  public final LinearLayout root;
  public final FrameLayout railContainer;
  public final RecyclerView railRecycler;

  public IncludeRailBinding(LinearLayout root, FrameLayout railContainer, RecyclerView railRecycler) {
    this.root = root;
    this.railContainer = railContainer;
    this.railRecycler = railRecycler;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static IncludeRailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static IncludeRailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_rail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static IncludeRailBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.railContainer;
      FrameLayout railContainer = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (railContainer == null) {
        break missingId;
      }

      id = R.id.railRecycler;
      RecyclerView railRecycler = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (railRecycler == null) {
        break missingId;
      }

      return new IncludeRailBinding((LinearLayout) rootView, railContainer, railRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
