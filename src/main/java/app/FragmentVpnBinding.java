package app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import app.core.IncludeCabinetLinksBinding;
import app.core.IncludeConnectIndicatorsBinding;
import app.core.IncludePagerCarouselBinding;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.LeopardHeroView;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.ui.home.BrandGlowView;
import com.google.android.gms.maps.MapView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/** View binding of layout/fragment_vpn.xml. */
public final class FragmentVpnBinding implements ViewBinding {
  public final FrameLayout root;
  public final BrandGlowView brandGlow;
  public final MaterialButton btnGetPremium;
  public final MaterialButton btnInstallUpdate;
  public final IncludeCabinetLinksBinding cabinetLinks;
  public final MaterialCardView cardSubscription;
  public final MaterialCardView cardUpdateBanner;
  public final ConnectButtonView connectButton;
  public final View dividerExpiry;
  public final LinearLayout getPremiumContainer;
  public final IncludePagerCarouselBinding homeAlertsCarousel;
  public final LinearLayout layoutAsmoPromo;
  public final IncludeConnectIndicatorsBinding layoutConnectIndicators;
  public final LinearLayout layoutProgressBar;
  public final LinearLayout layoutSubExpiry;
  public final LeopardHeroView leopardHeroVpn;
  public final LinearLayout mapPlaceholder;
  public final MapView mapView;
  public final NestedScrollView scrollView;
  public final LinearLayout sectionServerLocation;
  public final TextView tvMapPlaceholder;
  public final TextView tvMapSectionTitle;
  public final TextView tvServerLocationInfo;
  public final TextView tvSubExpiry;
  public final TextView tvSubExpiryLabel;
  public final TextView tvSubPlanName;
  public final TextView tvSubStatusBadge;
  public final TextView tvUpdateManual;
  public final TextView tvUpdateStatus;
  public final IncludePagerCarouselBinding upsellCarousel;
  public final View viewSubStatusDot;
  public final View badge;
  public final TextView versionText;
  public final TextView tapToDownloadText;
  public final TextView checkingBadge;
  public final MaterialButton checkUpdateButton;
  public final ProgressBar progressBar;
  public final TextView statusText;
  public final MaterialButton cancelButton;

  public FragmentVpnBinding(FrameLayout root, BrandGlowView brandGlow, MaterialButton btnGetPremium, MaterialButton btnInstallUpdate, IncludeCabinetLinksBinding cabinetLinks, MaterialCardView cardSubscription, MaterialCardView cardUpdateBanner, ConnectButtonView connectButton, View dividerExpiry, LinearLayout getPremiumContainer, IncludePagerCarouselBinding homeAlertsCarousel, LinearLayout layoutAsmoPromo, IncludeConnectIndicatorsBinding layoutConnectIndicators, LinearLayout layoutProgressBar, LinearLayout layoutSubExpiry, LeopardHeroView leopardHeroVpn, LinearLayout mapPlaceholder, MapView mapView, NestedScrollView scrollView, LinearLayout sectionServerLocation, TextView tvMapPlaceholder, TextView tvMapSectionTitle, TextView tvServerLocationInfo, TextView tvSubExpiry, TextView tvSubExpiryLabel, TextView tvSubPlanName, TextView tvSubStatusBadge, TextView tvUpdateManual, TextView tvUpdateStatus, IncludePagerCarouselBinding upsellCarousel, View viewSubStatusDot, View badge, TextView versionText, TextView tapToDownloadText, TextView checkingBadge, MaterialButton checkUpdateButton, ProgressBar progressBar, TextView statusText, MaterialButton cancelButton) {
    this.root = root;
    this.brandGlow = brandGlow;
    this.btnGetPremium = btnGetPremium;
    this.btnInstallUpdate = btnInstallUpdate;
    this.cabinetLinks = cabinetLinks;
    this.cardSubscription = cardSubscription;
    this.cardUpdateBanner = cardUpdateBanner;
    this.connectButton = connectButton;
    this.dividerExpiry = dividerExpiry;
    this.getPremiumContainer = getPremiumContainer;
    this.homeAlertsCarousel = homeAlertsCarousel;
    this.layoutAsmoPromo = layoutAsmoPromo;
    this.layoutConnectIndicators = layoutConnectIndicators;
    this.layoutProgressBar = layoutProgressBar;
    this.layoutSubExpiry = layoutSubExpiry;
    this.leopardHeroVpn = leopardHeroVpn;
    this.mapPlaceholder = mapPlaceholder;
    this.mapView = mapView;
    this.scrollView = scrollView;
    this.sectionServerLocation = sectionServerLocation;
    this.tvMapPlaceholder = tvMapPlaceholder;
    this.tvMapSectionTitle = tvMapSectionTitle;
    this.tvServerLocationInfo = tvServerLocationInfo;
    this.tvSubExpiry = tvSubExpiry;
    this.tvSubExpiryLabel = tvSubExpiryLabel;
    this.tvSubPlanName = tvSubPlanName;
    this.tvSubStatusBadge = tvSubStatusBadge;
    this.tvUpdateManual = tvUpdateManual;
    this.tvUpdateStatus = tvUpdateStatus;
    this.upsellCarousel = upsellCarousel;
    this.viewSubStatusDot = viewSubStatusDot;
    this.badge = badge;
    this.versionText = versionText;
    this.tapToDownloadText = tapToDownloadText;
    this.checkingBadge = checkingBadge;
    this.checkUpdateButton = checkUpdateButton;
    this.progressBar = progressBar;
    this.statusText = statusText;
    this.cancelButton = cancelButton;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static FragmentVpnBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentVpnBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentVpnBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.brandGlow;
      BrandGlowView brandGlow = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (brandGlow == null) {
        break missingId;
      }

      id = R.id.btnGetPremium;
      MaterialButton btnGetPremium = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnGetPremium == null) {
        break missingId;
      }

      id = R.id.btnInstallUpdate;
      MaterialButton btnInstallUpdate = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnInstallUpdate == null) {
        break missingId;
      }

      id = R.id.cabinetLinks;
      View cabinetLinksView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cabinetLinksView == null) {
        break missingId;
      }
      IncludeCabinetLinksBinding cabinetLinks = IncludeCabinetLinksBinding.bind(cabinetLinksView);

      id = R.id.cardSubscription;
      MaterialCardView cardSubscription = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardSubscription == null) {
        break missingId;
      }

      id = R.id.cardUpdateBanner;
      MaterialCardView cardUpdateBanner = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateBanner == null) {
        break missingId;
      }

      id = R.id.connectButton;
      ConnectButtonView connectButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.dividerExpiry;
      View dividerExpiry = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (dividerExpiry == null) {
        break missingId;
      }

      id = R.id.getPremiumContainer;
      LinearLayout getPremiumContainer = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (getPremiumContainer == null) {
        break missingId;
      }

      id = R.id.homeAlertsCarousel;
      View homeAlertsCarouselView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (homeAlertsCarouselView == null) {
        break missingId;
      }
      IncludePagerCarouselBinding homeAlertsCarousel = IncludePagerCarouselBinding.bind(homeAlertsCarouselView);

      id = R.id.layoutAsmoPromo;
      LinearLayout layoutAsmoPromo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutAsmoPromo == null) {
        break missingId;
      }

      id = R.id.layoutConnectIndicators;
      View layoutConnectIndicatorsView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectIndicatorsView == null) {
        break missingId;
      }
      IncludeConnectIndicatorsBinding layoutConnectIndicators = IncludeConnectIndicatorsBinding.bind(layoutConnectIndicatorsView);

      id = R.id.layoutProgressBar;
      LinearLayout layoutProgressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressBar == null) {
        break missingId;
      }

      id = R.id.layoutSubExpiry;
      LinearLayout layoutSubExpiry = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutSubExpiry == null) {
        break missingId;
      }

      id = R.id.leopardHeroVpn;
      LeopardHeroView leopardHeroVpn = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (leopardHeroVpn == null) {
        break missingId;
      }

      id = R.id.mapPlaceholder;
      LinearLayout mapPlaceholder = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (mapPlaceholder == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sectionServerLocation;
      LinearLayout sectionServerLocation = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionServerLocation == null) {
        break missingId;
      }

      id = R.id.tvMapPlaceholder;
      TextView tvMapPlaceholder = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvMapPlaceholder == null) {
        break missingId;
      }

      id = R.id.tvMapSectionTitle;
      TextView tvMapSectionTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvMapSectionTitle == null) {
        break missingId;
      }

      id = R.id.tvServerLocationInfo;
      TextView tvServerLocationInfo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvServerLocationInfo == null) {
        break missingId;
      }

      id = R.id.tvSubExpiry;
      TextView tvSubExpiry = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvSubExpiry == null) {
        break missingId;
      }

      id = R.id.tvSubExpiryLabel;
      TextView tvSubExpiryLabel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvSubExpiryLabel == null) {
        break missingId;
      }

      id = R.id.tvSubPlanName;
      TextView tvSubPlanName = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvSubPlanName == null) {
        break missingId;
      }

      id = R.id.tvSubStatusBadge;
      TextView tvSubStatusBadge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvSubStatusBadge == null) {
        break missingId;
      }

      id = R.id.tvUpdateManual;
      TextView tvUpdateManual = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateManual == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.upsellCarousel;
      View upsellCarouselView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (upsellCarouselView == null) {
        break missingId;
      }
      IncludePagerCarouselBinding upsellCarousel = IncludePagerCarouselBinding.bind(upsellCarouselView);

      id = R.id.viewSubStatusDot;
      View viewSubStatusDot = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (viewSubStatusDot == null) {
        break missingId;
      }

      id = R.id.badge;
      View badge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.tapToDownloadText;
      TextView tapToDownloadText = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tapToDownloadText == null) {
        break missingId;
      }

      id = R.id.checkingBadge;
      TextView checkingBadge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (checkingBadge == null) {
        break missingId;
      }

      id = R.id.checkUpdateButton;
      MaterialButton checkUpdateButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      MaterialButton cancelButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new FragmentVpnBinding((FrameLayout) rootView, brandGlow, btnGetPremium, btnInstallUpdate, cabinetLinks, cardSubscription, cardUpdateBanner, connectButton, dividerExpiry, getPremiumContainer, homeAlertsCarousel, layoutAsmoPromo, layoutConnectIndicators, layoutProgressBar, layoutSubExpiry, leopardHeroVpn, mapPlaceholder, mapView, scrollView, sectionServerLocation, tvMapPlaceholder, tvMapSectionTitle, tvServerLocationInfo, tvSubExpiry, tvSubExpiryLabel, tvSubPlanName, tvSubStatusBadge, tvUpdateManual, tvUpdateStatus, upsellCarousel, viewSubStatusDot, badge, versionText, tapToDownloadText, checkingBadge, checkUpdateButton, progressBar, statusText, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
