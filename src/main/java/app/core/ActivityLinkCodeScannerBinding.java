package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/activity_link_code_scanner.xml. */
public final class ActivityLinkCodeScannerBinding implements ViewBinding {
  public final FrameLayout root;
  public final MaterialButton closeButton;
  public final MaterialButton manualButton;
  public final ConstraintLayout overlay;
  public final PreviewView preview;

  public ActivityLinkCodeScannerBinding(FrameLayout root, MaterialButton closeButton, MaterialButton manualButton, ConstraintLayout overlay, PreviewView preview) {
    this.root = root;
    this.closeButton = closeButton;
    this.manualButton = manualButton;
    this.overlay = overlay;
    this.preview = preview;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static ActivityLinkCodeScannerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityLinkCodeScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_link_code_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityLinkCodeScannerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnClose;
      MaterialButton closeButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btnManual;
      MaterialButton manualButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (manualButton == null) {
        break missingId;
      }

      id = R.id.overlay;
      ConstraintLayout overlay = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      return new ActivityLinkCodeScannerBinding((FrameLayout) rootView, closeButton, manualButton, overlay, preview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
