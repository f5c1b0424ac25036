package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/** View binding of layout/item_app_bypass.xml. */
public final class CabinetLinksBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView firstView;
  public final SwitchMaterial secondView;
  public final TextView thirdView;

  public CabinetLinksBinding(LinearLayout root, ImageView firstView, SwitchMaterial secondView, TextView thirdView) {
    this.root = root;
    this.firstView = firstView;
    this.secondView = secondView;
    this.thirdView = thirdView;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static CabinetLinksBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CabinetLinksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app_bypass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CabinetLinksBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.ivAppIcon;
      ImageView firstView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (firstView == null) {
        break missingId;
      }

      id = R.id.switchApp;
      SwitchMaterial secondView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (secondView == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView thirdView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (thirdView == null) {
        break missingId;
      }

      return new CabinetLinksBinding((LinearLayout) rootView, firstView, secondView, thirdView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
