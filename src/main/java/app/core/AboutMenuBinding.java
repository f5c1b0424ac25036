package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;

/** View binding of layout/activity_about_menu.xml. */
public final class AboutMenuBinding implements ViewBinding {
  public final ConstraintLayout root;
  public final ImageButton btnBack;
  public final CardView cardAppInfo;
  public final CardView cardLicenseAgreement;
  public final CardView cardOssLicenses;
  public final CardView cardPrivacyPolicy;
  public final CardView cardTermsOfService;
  public final TextView tvVersion;

  public AboutMenuBinding(ConstraintLayout root, ImageButton btnBack, CardView cardAppInfo, CardView cardLicenseAgreement, CardView cardOssLicenses, CardView cardPrivacyPolicy, CardView cardTermsOfService, TextView tvVersion) {
    this.root = root;
    this.btnBack = btnBack;
    this.cardAppInfo = cardAppInfo;
    this.cardLicenseAgreement = cardLicenseAgreement;
    this.cardOssLicenses = cardOssLicenses;
    this.cardPrivacyPolicy = cardPrivacyPolicy;
    this.cardTermsOfService = cardTermsOfService;
    this.tvVersion = tvVersion;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  public static AboutMenuBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static AboutMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_about_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AboutMenuBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cardAppInfo;
      CardView cardAppInfo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAppInfo == null) {
        break missingId;
      }

      id = R.id.cardLicenseAgreement;
      CardView cardLicenseAgreement = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardLicenseAgreement == null) {
        break missingId;
      }

      id = R.id.cardOssLicenses;
      CardView cardOssLicenses = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardOssLicenses == null) {
        break missingId;
      }

      id = R.id.cardPrivacyPolicy;
      CardView cardPrivacyPolicy = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.cardTermsOfService;
      CardView cardTermsOfService = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardTermsOfService == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new AboutMenuBinding((ConstraintLayout) rootView, btnBack, cardAppInfo, cardLicenseAgreement, cardOssLicenses, cardPrivacyPolicy, cardTermsOfService, tvVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
