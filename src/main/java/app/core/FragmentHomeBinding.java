package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/** View binding of layout/fragment_home.xml. */
public final class FragmentHomeBinding implements ViewBinding {
  public final FrameLayout root;
  public final MaterialButton btnUpgradeFromBanner;
  public final MaterialCardView cardLimitBanner;
  public final MaterialCardView cardPromoCodeMain;
  public final ConnectButtonView connectButton;
  public final IncludeRailBinding homeAlertsCarousel;
  public final NestedScrollView homeContentScroll;
  public final IncludeRailBinding homeLinksCarousel;
  public final ImageView ivAddConfig;
  public final ImageView ivQrCode;
  public final ImageView ivRefreshProfiles;
  public final ImageView ivTcping;
  public final IncludeConnectIndicatorsBinding layoutConnectIndicators;
  public final LinearLayout layoutDots;
  public final LinearLayout layoutEmpty;
  public final LinearLayout layoutProgressBar;
  public final RecyclerView recyclerConfigs;
  public final TextView tvLimitBannerText;
  public final TextView tvWaitingForConfig;
  public final LinearLayout p;

  public FragmentHomeBinding(FrameLayout root, MaterialButton btnUpgradeFromBanner, MaterialCardView cardLimitBanner, MaterialCardView cardPromoCodeMain, ConnectButtonView connectButton, IncludeRailBinding homeAlertsCarousel, NestedScrollView homeContentScroll, IncludeRailBinding homeLinksCarousel, ImageView ivAddConfig, ImageView ivQrCode, ImageView ivRefreshProfiles, ImageView ivTcping, IncludeConnectIndicatorsBinding layoutConnectIndicators, LinearLayout layoutDots, LinearLayout layoutEmpty, LinearLayout layoutProgressBar, RecyclerView recyclerConfigs, TextView tvLimitBannerText, TextView tvWaitingForConfig) {
    this.root = root;
    this.btnUpgradeFromBanner = btnUpgradeFromBanner;
    this.cardLimitBanner = cardLimitBanner;
    this.cardPromoCodeMain = cardPromoCodeMain;
    this.connectButton = connectButton;
    this.homeAlertsCarousel = homeAlertsCarousel;
    this.homeContentScroll = homeContentScroll;
    this.homeLinksCarousel = homeLinksCarousel;
    this.ivAddConfig = ivAddConfig;
    this.ivQrCode = ivQrCode;
    this.ivRefreshProfiles = ivRefreshProfiles;
    this.ivTcping = ivTcping;
    this.layoutConnectIndicators = layoutConnectIndicators;
    this.layoutDots = layoutDots;
    this.layoutEmpty = layoutEmpty;
    this.layoutProgressBar = layoutProgressBar;
    this.recyclerConfigs = recyclerConfigs;
    this.tvLimitBannerText = tvLimitBannerText;
    this.tvWaitingForConfig = tvWaitingForConfig;
    this.p = layoutProgressBar;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static FragmentHomeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentHomeBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnUpgradeFromBanner;
      MaterialButton btnUpgradeFromBanner = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeFromBanner == null) {
        break missingId;
      }

      id = R.id.cardLimitBanner;
      MaterialCardView cardLimitBanner = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardLimitBanner == null) {
        break missingId;
      }

      id = R.id.cardPromoCodeMain;
      MaterialCardView cardPromoCodeMain = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardPromoCodeMain == null) {
        break missingId;
      }

      id = R.id.connectButton;
      ConnectButtonView connectButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.homeAlertsCarousel;
      View homeAlertsCarouselView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (homeAlertsCarouselView == null) {
        break missingId;
      }
      IncludeRailBinding homeAlertsCarousel = IncludeRailBinding.bind(homeAlertsCarouselView);

      id = R.id.homeContentScroll;
      NestedScrollView homeContentScroll = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (homeContentScroll == null) {
        break missingId;
      }

      id = R.id.homeLinksCarousel;
      View homeLinksCarouselView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (homeLinksCarouselView == null) {
        break missingId;
      }
      IncludeRailBinding homeLinksCarousel = IncludeRailBinding.bind(homeLinksCarouselView);

      id = R.id.ivAddConfig;
      ImageView ivAddConfig = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivAddConfig == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.ivRefreshProfiles;
      ImageView ivRefreshProfiles = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivRefreshProfiles == null) {
        break missingId;
      }

      id = R.id.ivTcping;
      ImageView ivTcping = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivTcping == null) {
        break missingId;
      }

      id = R.id.layoutConnectIndicators;
      View layoutConnectIndicatorsView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectIndicatorsView == null) {
        break missingId;
      }
      IncludeConnectIndicatorsBinding layoutConnectIndicators = IncludeConnectIndicatorsBinding.bind(layoutConnectIndicatorsView);

      id = R.id.layoutDots;
      LinearLayout layoutDots = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutDots == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.layoutProgressBar;
      LinearLayout layoutProgressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressBar == null) {
        break missingId;
      }

      id = R.id.recyclerConfigs;
      RecyclerView recyclerConfigs = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (recyclerConfigs == null) {
        break missingId;
      }

      id = R.id.tvLimitBannerText;
      TextView tvLimitBannerText = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLimitBannerText == null) {
        break missingId;
      }

      id = R.id.tvWaitingForConfig;
      TextView tvWaitingForConfig = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvWaitingForConfig == null) {
        break missingId;
      }

      return new FragmentHomeBinding((FrameLayout) rootView, btnUpgradeFromBanner, cardLimitBanner, cardPromoCodeMain, connectButton, homeAlertsCarousel, homeContentScroll, homeLinksCarousel, ivAddConfig, ivQrCode, ivRefreshProfiles, ivTcping, layoutConnectIndicators, layoutDots, layoutEmpty, layoutProgressBar, recyclerConfigs, tvLimitBannerText, tvWaitingForConfig);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
