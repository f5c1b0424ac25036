package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.dalrinia.vpn.site.R;

/** View binding of layout/view_pager_carousel.xml. */
public final class IncludePagerCarouselBinding implements ViewBinding {
  public final LinearLayout root;
  public final LinearLayout container;
  public final ViewPager2 pager;

  public IncludePagerCarouselBinding(LinearLayout root, LinearLayout container, ViewPager2 pager) {
    this.root = root;
    this.container = container;
    this.pager = pager;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static IncludePagerCarouselBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static IncludePagerCarouselBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_pager_carousel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static IncludePagerCarouselBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      LinearLayout container = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      return new IncludePagerCarouselBinding((LinearLayout) rootView, container, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
