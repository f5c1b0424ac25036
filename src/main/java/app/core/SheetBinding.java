package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/** View binding of layout/fragment_asmo_id_sheet.xml. */
public final class SheetBinding implements ViewBinding {
  public final NestedScrollView root;
  public final TextView btnAsmoIdCancel;
  public final MaterialButton btnCodeSubmit;
  public final MaterialButton btnEmailSubmit;
  public final MaterialButton btnForgotPassword;
  public final MaterialButton btnOpenRegistration;
  public final MaterialButton btnScanQr;
  public final TextInputEditText etCode;
  public final TextInputEditText etEmail;
  public final TextInputEditText etPassword;
  public final ProgressBar progressAsmoId;
  public final TextView tvAsmoIdFooter;
  public final TextView tvAsmoIdStatus;
  public final TextView tvAsmoIdSubtitle;
  public final TextView tvAsmoIdTitle;

  public SheetBinding(NestedScrollView root, TextView btnAsmoIdCancel, MaterialButton btnCodeSubmit, MaterialButton btnEmailSubmit, MaterialButton btnForgotPassword, MaterialButton btnOpenRegistration, MaterialButton btnScanQr, TextInputEditText etCode, TextInputEditText etEmail, TextInputEditText etPassword, ProgressBar progressAsmoId, TextView tvAsmoIdFooter, TextView tvAsmoIdStatus, TextView tvAsmoIdSubtitle, TextView tvAsmoIdTitle) {
    this.root = root;
    this.btnAsmoIdCancel = btnAsmoIdCancel;
    this.btnCodeSubmit = btnCodeSubmit;
    this.btnEmailSubmit = btnEmailSubmit;
    this.btnForgotPassword = btnForgotPassword;
    this.btnOpenRegistration = btnOpenRegistration;
    this.btnScanQr = btnScanQr;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.progressAsmoId = progressAsmoId;
    this.tvAsmoIdFooter = tvAsmoIdFooter;
    this.tvAsmoIdStatus = tvAsmoIdStatus;
    this.tvAsmoIdSubtitle = tvAsmoIdSubtitle;
    this.tvAsmoIdTitle = tvAsmoIdTitle;
  }

  @Override
  public NestedScrollView getRoot() {
    return root;
  }

  public static SheetBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_asmo_id_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SheetBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnAsmoIdCancel;
      TextView btnAsmoIdCancel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnAsmoIdCancel == null) {
        break missingId;
      }

      id = R.id.btnCodeSubmit;
      MaterialButton btnCodeSubmit = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnCodeSubmit == null) {
        break missingId;
      }

      id = R.id.btnEmailSubmit;
      MaterialButton btnEmailSubmit = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnEmailSubmit == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      MaterialButton btnForgotPassword = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btnOpenRegistration;
      MaterialButton btnOpenRegistration = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnOpenRegistration == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      MaterialButton btnScanQr = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.progressAsmoId;
      ProgressBar progressAsmoId = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressAsmoId == null) {
        break missingId;
      }

      id = R.id.tvAsmoIdFooter;
      TextView tvAsmoIdFooter = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvAsmoIdFooter == null) {
        break missingId;
      }

      id = R.id.tvAsmoIdStatus;
      TextView tvAsmoIdStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvAsmoIdStatus == null) {
        break missingId;
      }

      id = R.id.tvAsmoIdSubtitle;
      TextView tvAsmoIdSubtitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvAsmoIdSubtitle == null) {
        break missingId;
      }

      id = R.id.tvAsmoIdTitle;
      TextView tvAsmoIdTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvAsmoIdTitle == null) {
        break missingId;
      }

      return new SheetBinding((NestedScrollView) rootView, btnAsmoIdCancel, btnCodeSubmit, btnEmailSubmit, btnForgotPassword, btnOpenRegistration, btnScanQr, etCode, etEmail, etPassword, progressAsmoId, tvAsmoIdFooter, tvAsmoIdStatus, tvAsmoIdSubtitle, tvAsmoIdTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
