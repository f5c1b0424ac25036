package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_splash.xml. */
public final class SplashBinding implements ViewBinding {
  public final ConstraintLayout root;
  public final ImageView logo;
  public final ProgressBar progress;
  public final TextView title;
  public final TextView status;
  public final TextView subtitle;
  public final View overlay;

  public SplashBinding(ConstraintLayout root, ImageView logo, ProgressBar progress, TextView title, TextView status, TextView subtitle, View overlay) {
    this.root = root;
    this.logo = logo;
    this.progress = progress;
    this.title = title;
    this.status = status;
    this.subtitle = subtitle;
    this.overlay = overlay;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  public static SplashBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SplashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SplashBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.ivLogo;
      ImageView logo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progress = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView title = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tvPoweredBy;
      TextView status = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView subtitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.vGlow;
      View overlay = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      return new SplashBinding((ConstraintLayout) rootView, logo, progress, title, status, subtitle, overlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
