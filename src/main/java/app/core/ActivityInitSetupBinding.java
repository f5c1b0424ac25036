package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/activity_init_setup.xml. */
public final class ActivityInitSetupBinding implements ViewBinding {
  public final FrameLayout root;
  public final MaterialButton btnRetry;
  public final ImageView ivGlobe;
  public final LinearLayout layoutSteps;
  public final ProgressBar progressBar;
  public final ProgressBar spinner;
  public final TextView tvStepLog;
  public final TextView tvSubtitle;
  public final TextView tvTitle;

  public ActivityInitSetupBinding(FrameLayout root, MaterialButton btnRetry, ImageView ivGlobe, LinearLayout layoutSteps, ProgressBar progressBar, ProgressBar spinner, TextView tvStepLog, TextView tvSubtitle, TextView tvTitle) {
    this.root = root;
    this.btnRetry = btnRetry;
    this.ivGlobe = ivGlobe;
    this.layoutSteps = layoutSteps;
    this.progressBar = progressBar;
    this.spinner = spinner;
    this.tvStepLog = tvStepLog;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static ActivityInitSetupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityInitSetupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_init_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityInitSetupBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnRetry;
      MaterialButton btnRetry = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.ivGlobe;
      ImageView ivGlobe = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivGlobe == null) {
        break missingId;
      }

      id = R.id.layoutSteps;
      LinearLayout layoutSteps = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutSteps == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.spinner;
      ProgressBar spinner = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.tvStepLog;
      TextView tvStepLog = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvStepLog == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityInitSetupBinding((FrameLayout) rootView, btnRetry, ivGlobe, layoutSteps, progressBar, spinner, tvStepLog, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
