package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_logcat.xml. */
public final class UrlSchemeBinding implements ViewBinding {
  public final RelativeLayout root;

  public UrlSchemeBinding(RelativeLayout root) {
    this.root = root;
  }

  @Override
  public RelativeLayout getRoot() {
    return root;
  }

  public static UrlSchemeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static UrlSchemeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_logcat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static UrlSchemeBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new UrlSchemeBinding((RelativeLayout) rootView);
  }
}
