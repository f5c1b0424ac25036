package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/activity_legal.xml. */
public final class LegalBinding implements ViewBinding {
  public final ConstraintLayout root;
  public final ImageView backButton;
  public final MaterialButton secondButton;
  public final MaterialButton thirdButton;
  public final LinearLayout emptyView;
  public final ProgressBar loadingView;
  public final TextView titleView;
  public final WebView webView;

  public LegalBinding(ConstraintLayout root, ImageView backButton, MaterialButton secondButton, MaterialButton thirdButton, LinearLayout emptyView, ProgressBar loadingView, TextView titleView, WebView webView) {
    this.root = root;
    this.backButton = backButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.emptyView = emptyView;
    this.loadingView = loadingView;
    this.titleView = titleView;
    this.webView = webView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  public static LegalBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LegalBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LegalBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView backButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton secondButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton thirdButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.errorContainer;
      LinearLayout emptyView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar loadingView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView titleView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new LegalBinding((ConstraintLayout) rootView, backButton, secondButton, thirdButton, emptyView, loadingView, titleView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
