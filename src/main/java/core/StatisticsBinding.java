package core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.stats.TrafficMonthChart;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/fragment_statistics.xml. */
public final class StatisticsBinding implements ViewBinding {
  public final ScrollView rootView;
  public final MaterialButton btnUpsellTelegram;
  public final MaterialButton btnUpsellWebsite;
  public final TrafficMonthChart chart30d;
  public final LinearLayout containerConfigCards;
  public final ProgressBar progressLoading;
  public final LinearLayout section30d;
  public final LinearLayout sectionFree;
  public final LinearLayout sectionTotal;
  public final LinearLayout sectionUpsell;
  public final TextView tv30dAvg;
  public final TextView tv30dSum;
  public final TextView tvDailyTrafficInfo;
  public final TextView tvLastUpdated;
  public final TextView tvNoData;
  public final TextView tvTotalTime;
  public final TextView tvTotalTodayTime;
  public final TextView tvTotalTodayTraffic;
  public final TextView tvTotalTraffic;

  public StatisticsBinding(ScrollView rootView, MaterialButton btnUpsellTelegram, MaterialButton btnUpsellWebsite, TrafficMonthChart chart30d, LinearLayout containerConfigCards, ProgressBar progressLoading, LinearLayout section30d, LinearLayout sectionFree, LinearLayout sectionTotal, LinearLayout sectionUpsell, TextView tv30dAvg, TextView tv30dSum, TextView tvDailyTrafficInfo, TextView tvLastUpdated, TextView tvNoData, TextView tvTotalTime, TextView tvTotalTodayTime, TextView tvTotalTodayTraffic, TextView tvTotalTraffic) {
    this.rootView = rootView;
    this.btnUpsellTelegram = btnUpsellTelegram;
    this.btnUpsellWebsite = btnUpsellWebsite;
    this.chart30d = chart30d;
    this.containerConfigCards = containerConfigCards;
    this.progressLoading = progressLoading;
    this.section30d = section30d;
    this.sectionFree = sectionFree;
    this.sectionTotal = sectionTotal;
    this.sectionUpsell = sectionUpsell;
    this.tv30dAvg = tv30dAvg;
    this.tv30dSum = tv30dSum;
    this.tvDailyTrafficInfo = tvDailyTrafficInfo;
    this.tvLastUpdated = tvLastUpdated;
    this.tvNoData = tvNoData;
    this.tvTotalTime = tvTotalTime;
    this.tvTotalTodayTime = tvTotalTodayTime;
    this.tvTotalTodayTraffic = tvTotalTodayTraffic;
    this.tvTotalTraffic = tvTotalTraffic;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static StatisticsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static StatisticsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_statistics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static StatisticsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnUpsellTelegram;
      MaterialButton btnUpsellTelegram = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnUpsellTelegram == null) {
        break missingId;
      }

      id = R.id.btnUpsellWebsite;
      MaterialButton btnUpsellWebsite = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnUpsellWebsite == null) {
        break missingId;
      }

      id = R.id.chart30d;
      TrafficMonthChart chart30d = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (chart30d == null) {
        break missingId;
      }

      id = R.id.containerConfigCards;
      LinearLayout containerConfigCards = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (containerConfigCards == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.section30d;
      LinearLayout section30d = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (section30d == null) {
        break missingId;
      }

      id = R.id.sectionFree;
      LinearLayout sectionFree = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionFree == null) {
        break missingId;
      }

      id = R.id.sectionTotal;
      LinearLayout sectionTotal = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionTotal == null) {
        break missingId;
      }

      id = R.id.sectionUpsell;
      LinearLayout sectionUpsell = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionUpsell == null) {
        break missingId;
      }

      id = R.id.tv30dAvg;
      TextView tv30dAvg = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tv30dAvg == null) {
        break missingId;
      }

      id = R.id.tv30dSum;
      TextView tv30dSum = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tv30dSum == null) {
        break missingId;
      }

      id = R.id.tvDailyTrafficInfo;
      TextView tvDailyTrafficInfo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvDailyTrafficInfo == null) {
        break missingId;
      }

      id = R.id.tvLastUpdated;
      TextView tvLastUpdated = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLastUpdated == null) {
        break missingId;
      }

      id = R.id.tvNoData;
      TextView tvNoData = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvNoData == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.tvTotalTodayTime;
      TextView tvTotalTodayTime = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTodayTime == null) {
        break missingId;
      }

      id = R.id.tvTotalTodayTraffic;
      TextView tvTotalTodayTraffic = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTodayTraffic == null) {
        break missingId;
      }

      id = R.id.tvTotalTraffic;
      TextView tvTotalTraffic = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTraffic == null) {
        break missingId;
      }

      return new StatisticsBinding((ScrollView) rootView, btnUpsellTelegram, btnUpsellWebsite, chart30d, containerConfigCards, progressLoading, section30d, sectionFree, sectionTotal, sectionUpsell, tv30dAvg, tv30dSum, tvDailyTrafficInfo, tvLastUpdated, tvNoData, tvTotalTime, tvTotalTodayTime, tvTotalTodayTraffic, tvTotalTraffic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
