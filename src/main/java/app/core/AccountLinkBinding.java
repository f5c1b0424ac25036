package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/** View binding of layout/activity_account_link.xml. */
public final class AccountLinkBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView btnBack;
  public final MaterialButton btnCopyCode;
  public final MaterialButton btnEnterCode;
  public final MaterialButton btnGetCode;
  public final TextView btnLinkAsmoId;
  public final TextView btnLinkGoogle;
  public final TextView btnLinkTelegram;
  public final MaterialButton btnMerge;
  public final MaterialButton btnScanQr;
  public final MaterialCardView cardEnterCode;
  public final MaterialCardView cardQrDisplay;
  public final TextInputEditText etCode;
  public final ImageView ivAsmoIdCheck;
  public final ImageView ivGoogleCheck;
  public final ImageView ivInfoExpand;
  public final ImageView ivQrCode;
  public final ImageView ivTelegramCheck;
  public final LinearLayout layoutInfoContent;
  public final LinearLayout layoutInfoHeader;
  public final ProgressBar progressMerge;
  public final ProgressBar progressQr;
  public final TextView tvAsmoIdEmail;
  public final TextView tvDeviceId;
  public final TextView tvGoogleEmail;
  public final TextView tvMergeResult;
  public final TextView tvShortCode;
  public final TextView tvTelegramStatus;
  public final TextInputEditText inputField;
  public final MaterialCardView scrollContainer;

  public AccountLinkBinding(LinearLayout root, ImageView btnBack, MaterialButton btnCopyCode, MaterialButton btnEnterCode, MaterialButton btnGetCode, TextView btnLinkAsmoId, TextView btnLinkGoogle, TextView btnLinkTelegram, MaterialButton btnMerge, MaterialButton btnScanQr, MaterialCardView cardEnterCode, MaterialCardView cardQrDisplay, TextInputEditText etCode, ImageView ivAsmoIdCheck, ImageView ivGoogleCheck, ImageView ivInfoExpand, ImageView ivQrCode, ImageView ivTelegramCheck, LinearLayout layoutInfoContent, LinearLayout layoutInfoHeader, ProgressBar progressMerge, ProgressBar progressQr, TextView tvAsmoIdEmail, TextView tvDeviceId, TextView tvGoogleEmail, TextView tvMergeResult, TextView tvShortCode, TextView tvTelegramStatus) {
    this.root = root;
    this.btnBack = btnBack;
    this.btnCopyCode = btnCopyCode;
    this.btnEnterCode = btnEnterCode;
    this.btnGetCode = btnGetCode;
    this.btnLinkAsmoId = btnLinkAsmoId;
    this.btnLinkGoogle = btnLinkGoogle;
    this.btnLinkTelegram = btnLinkTelegram;
    this.btnMerge = btnMerge;
    this.btnScanQr = btnScanQr;
    this.cardEnterCode = cardEnterCode;
    this.cardQrDisplay = cardQrDisplay;
    this.etCode = etCode;
    this.ivAsmoIdCheck = ivAsmoIdCheck;
    this.ivGoogleCheck = ivGoogleCheck;
    this.ivInfoExpand = ivInfoExpand;
    this.ivQrCode = ivQrCode;
    this.ivTelegramCheck = ivTelegramCheck;
    this.layoutInfoContent = layoutInfoContent;
    this.layoutInfoHeader = layoutInfoHeader;
    this.progressMerge = progressMerge;
    this.progressQr = progressQr;
    this.tvAsmoIdEmail = tvAsmoIdEmail;
    this.tvDeviceId = tvDeviceId;
    this.tvGoogleEmail = tvGoogleEmail;
    this.tvMergeResult = tvMergeResult;
    this.tvShortCode = tvShortCode;
    this.tvTelegramStatus = tvTelegramStatus;
    this.inputField = etCode;
    this.scrollContainer = cardEnterCode;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static AccountLinkBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static AccountLinkBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_account_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AccountLinkBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopyCode;
      MaterialButton btnCopyCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btnEnterCode;
      MaterialButton btnEnterCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnEnterCode == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      MaterialButton btnGetCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnLinkAsmoId;
      TextView btnLinkAsmoId = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnLinkAsmoId == null) {
        break missingId;
      }

      id = R.id.btnLinkGoogle;
      TextView btnLinkGoogle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnLinkGoogle == null) {
        break missingId;
      }

      id = R.id.btnLinkTelegram;
      TextView btnLinkTelegram = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnLinkTelegram == null) {
        break missingId;
      }

      id = R.id.btnMerge;
      MaterialButton btnMerge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnMerge == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      MaterialButton btnScanQr = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.cardEnterCode;
      MaterialCardView cardEnterCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardEnterCode == null) {
        break missingId;
      }

      id = R.id.cardQrDisplay;
      MaterialCardView cardQrDisplay = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardQrDisplay == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.ivAsmoIdCheck;
      ImageView ivAsmoIdCheck = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivAsmoIdCheck == null) {
        break missingId;
      }

      id = R.id.ivGoogleCheck;
      ImageView ivGoogleCheck = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivGoogleCheck == null) {
        break missingId;
      }

      id = R.id.ivInfoExpand;
      ImageView ivInfoExpand = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivInfoExpand == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.ivTelegramCheck;
      ImageView ivTelegramCheck = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivTelegramCheck == null) {
        break missingId;
      }

      id = R.id.layoutInfoContent;
      LinearLayout layoutInfoContent = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutInfoContent == null) {
        break missingId;
      }

      id = R.id.layoutInfoHeader;
      LinearLayout layoutInfoHeader = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutInfoHeader == null) {
        break missingId;
      }

      id = R.id.progressMerge;
      ProgressBar progressMerge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressMerge == null) {
        break missingId;
      }

      id = R.id.progressQr;
      ProgressBar progressQr = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressQr == null) {
        break missingId;
      }

      id = R.id.tvAsmoIdEmail;
      TextView tvAsmoIdEmail = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvAsmoIdEmail == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvGoogleEmail;
      TextView tvGoogleEmail = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvGoogleEmail == null) {
        break missingId;
      }

      id = R.id.tvMergeResult;
      TextView tvMergeResult = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvMergeResult == null) {
        break missingId;
      }

      id = R.id.tvShortCode;
      TextView tvShortCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvShortCode == null) {
        break missingId;
      }

      id = R.id.tvTelegramStatus;
      TextView tvTelegramStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramStatus == null) {
        break missingId;
      }

      return new AccountLinkBinding((LinearLayout) rootView, btnBack, btnCopyCode, btnEnterCode, btnGetCode, btnLinkAsmoId, btnLinkGoogle, btnLinkTelegram, btnMerge, btnScanQr, cardEnterCode, cardQrDisplay, etCode, ivAsmoIdCheck, ivGoogleCheck, ivInfoExpand, ivQrCode, ivTelegramCheck, layoutInfoContent, layoutInfoHeader, progressMerge, progressQr, tvAsmoIdEmail, tvDeviceId, tvGoogleEmail, tvMergeResult, tvShortCode, tvTelegramStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
