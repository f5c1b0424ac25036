package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/view_cabinet_links.xml. */
public final class IncludeCabinetLinksBinding implements ViewBinding {
  public final LinearLayout root;
  public final LinearLayout cardCabinetSite;
  public final LinearLayout cardCabinetTelegram;
  public final TextView tvCabinetSiteTitle;
  public final TextView tvCabinetTgTitle;

  public IncludeCabinetLinksBinding(LinearLayout root, LinearLayout cardCabinetSite, LinearLayout cardCabinetTelegram, TextView tvCabinetSiteTitle, TextView tvCabinetTgTitle) {
    this.root = root;
    this.cardCabinetSite = cardCabinetSite;
    this.cardCabinetTelegram = cardCabinetTelegram;
    this.tvCabinetSiteTitle = tvCabinetSiteTitle;
    this.tvCabinetTgTitle = tvCabinetTgTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static IncludeCabinetLinksBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static IncludeCabinetLinksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_cabinet_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static IncludeCabinetLinksBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.cardCabinetSite;
      LinearLayout cardCabinetSite = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardCabinetSite == null) {
        break missingId;
      }

      id = R.id.cardCabinetTelegram;
      LinearLayout cardCabinetTelegram = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardCabinetTelegram == null) {
        break missingId;
      }

      id = R.id.tvCabinetSiteTitle;
      TextView tvCabinetSiteTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvCabinetSiteTitle == null) {
        break missingId;
      }

      id = R.id.tvCabinetTgTitle;
      TextView tvCabinetTgTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvCabinetTgTitle == null) {
        break missingId;
      }

      return new IncludeCabinetLinksBinding((LinearLayout) rootView, cardCabinetSite, cardCabinetTelegram, tvCabinetSiteTitle, tvCabinetTgTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
