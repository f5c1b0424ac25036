package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/activity_init_setup.xml. */
public final class InitSetupBinding implements ViewBinding {
  public final FrameLayout root;
  public final MaterialButton errorPanel;
  public final ImageView ivLogoWave;
  public final ProgressBar progressBar;
  public final TextView tvStatus;
  public final TextView tvStep;

  public InitSetupBinding(FrameLayout root, MaterialButton errorPanel, ImageView ivLogoWave, ProgressBar progressBar, TextView tvStatus, TextView tvStep) {
    this.root = root;
    this.errorPanel = errorPanel;
    this.ivLogoWave = ivLogoWave;
    this.progressBar = progressBar;
    this.tvStatus = tvStatus;
    this.tvStep = tvStep;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static InitSetupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static InitSetupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_init_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static InitSetupBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnRetry;
      MaterialButton errorPanel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.ivGlobe;
      ImageView ivLogoWave = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivLogoWave == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStepLog;
      TextView tvStep = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvStep == null) {
        break missingId;
      }

      return new InitSetupBinding((FrameLayout) rootView, errorPanel, ivLogoWave, progressBar, tvStatus, tvStep);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
