package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/fragment_speed_test.xml. */
public final class SpeedTestBinding implements ViewBinding {
  public final NestedScrollView root;
  public final TextView arrow1a;
  public final TextView arrow1b;
  public final MaterialButton btnStartTest;
  public final CarouselBinding homeSocialCarousel;
  public final LinearLayout layoutArrows1;
  public final LinearLayout layoutServerLocation;
  public final LinearLayout mapPlaceholder;
  public final MapView mapView;
  public final ProgressBar progressBar;
  public final TextView sectionTitle;
  public final TextView tvDeviceIP;
  public final TextView tvDeviceLocation;
  public final TextView tvDownloadSpeed;
  public final TextView tvProgressText;
  public final TextView tvResultStatus;
  public final TextView tvRouteMode;
  public final TextView tvServerIP;
  public final TextView tvServerLocation;
  public final TextView tvTestingProtocol;
  public final TextView tvUploadSpeed;
  public final TextView tvVpnRequired;
  public final TextView statusText;

  public SpeedTestBinding(NestedScrollView root, TextView arrow1a, TextView arrow1b, MaterialButton btnStartTest, CarouselBinding homeSocialCarousel, LinearLayout layoutArrows1, LinearLayout layoutServerLocation, LinearLayout mapPlaceholder, MapView mapView, ProgressBar progressBar, TextView sectionTitle, TextView tvDeviceIP, TextView tvDeviceLocation, TextView tvDownloadSpeed, TextView tvProgressText, TextView tvResultStatus, TextView tvRouteMode, TextView tvServerIP, TextView tvServerLocation, TextView tvTestingProtocol, TextView tvUploadSpeed, TextView tvVpnRequired) {
    this.root = root;
    this.arrow1a = arrow1a;
    this.arrow1b = arrow1b;
    this.btnStartTest = btnStartTest;
    this.homeSocialCarousel = homeSocialCarousel;
    this.layoutArrows1 = layoutArrows1;
    this.layoutServerLocation = layoutServerLocation;
    this.mapPlaceholder = mapPlaceholder;
    this.mapView = mapView;
    this.progressBar = progressBar;
    this.sectionTitle = sectionTitle;
    this.tvDeviceIP = tvDeviceIP;
    this.tvDeviceLocation = tvDeviceLocation;
    this.tvDownloadSpeed = tvDownloadSpeed;
    this.tvProgressText = tvProgressText;
    this.tvResultStatus = tvResultStatus;
    this.tvRouteMode = tvRouteMode;
    this.tvServerIP = tvServerIP;
    this.tvServerLocation = tvServerLocation;
    this.tvTestingProtocol = tvTestingProtocol;
    this.tvUploadSpeed = tvUploadSpeed;
    this.tvVpnRequired = tvVpnRequired;
    this.statusText = tvProgressText;
  }

  @Override
  public NestedScrollView getRoot() {
    return root;
  }

  public static SpeedTestBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SpeedTestBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_speed_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SpeedTestBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.arrow1a;
      TextView arrow1a = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (arrow1a == null) {
        break missingId;
      }

      id = R.id.arrow1b;
      TextView arrow1b = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (arrow1b == null) {
        break missingId;
      }

      id = R.id.btnStartTest;
      MaterialButton btnStartTest = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnStartTest == null) {
        break missingId;
      }

      id = R.id.homeSocialCarousel;
      View homeSocialCarouselView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (homeSocialCarouselView == null) {
        break missingId;
      }
      CarouselBinding homeSocialCarousel = CarouselBinding.bind(homeSocialCarouselView);

      id = R.id.layoutArrows1;
      LinearLayout layoutArrows1 = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutArrows1 == null) {
        break missingId;
      }

      id = R.id.layoutServerLocation;
      LinearLayout layoutServerLocation = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutServerLocation == null) {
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

      id = R.id.progressBar;
      ProgressBar progressBar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      id = R.id.tvDeviceIP;
      TextView tvDeviceIP = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIP == null) {
        break missingId;
      }

      id = R.id.tvDeviceLocation;
      TextView tvDeviceLocation = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceLocation == null) {
        break missingId;
      }

      id = R.id.tvDownloadSpeed;
      TextView tvDownloadSpeed = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadSpeed == null) {
        break missingId;
      }

      id = R.id.tvProgressText;
      TextView tvProgressText = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      id = R.id.tvResultStatus;
      TextView tvResultStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvResultStatus == null) {
        break missingId;
      }

      id = R.id.tvRouteMode;
      TextView tvRouteMode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvRouteMode == null) {
        break missingId;
      }

      id = R.id.tvServerIP;
      TextView tvServerIP = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvServerIP == null) {
        break missingId;
      }

      id = R.id.tvServerLocation;
      TextView tvServerLocation = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvServerLocation == null) {
        break missingId;
      }

      id = R.id.tvTestingProtocol;
      TextView tvTestingProtocol = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTestingProtocol == null) {
        break missingId;
      }

      id = R.id.tvUploadSpeed;
      TextView tvUploadSpeed = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvUploadSpeed == null) {
        break missingId;
      }

      id = R.id.tvVpnRequired;
      TextView tvVpnRequired = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvVpnRequired == null) {
        break missingId;
      }

      return new SpeedTestBinding((NestedScrollView) rootView, arrow1a, arrow1b, btnStartTest, homeSocialCarousel, layoutArrows1, layoutServerLocation, mapPlaceholder, mapView, progressBar, sectionTitle, tvDeviceIP, tvDeviceLocation, tvDownloadSpeed, tvProgressText, tvResultStatus, tvRouteMode, tvServerIP, tvServerLocation, tvTestingProtocol, tvUploadSpeed, tvVpnRequired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
