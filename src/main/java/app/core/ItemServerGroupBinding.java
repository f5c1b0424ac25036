package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

/** View binding of layout/item_server_group.xml. */
public final class ItemServerGroupBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView btnDeleteGroup;
  public final MaterialButton btnUpgradePremium;
  public final LinearLayout layoutActiveBadge;
  public final LinearLayout layoutFeatures;
  public final LinearLayout layoutFeaturesContent;
  public final LinearLayout layoutLimitReached;
  public final LinearLayout layoutServers;
  public final LinearLayout layoutTrafficProgress;
  public final LinearLayout layoutTrialInfo;
  public final LinearLayout layoutUpsell;
  public final LinearLayout layoutValidUntil;
  public final TextView tvFeaturesTitle;
  public final TextView tvGroupDescription;
  public final TextView tvGroupName;
  public final TextView tvLimitReachedMessage;
  public final TextView tvLimitResetTime;
  public final TextView tvValidUntil;

  public ItemServerGroupBinding(LinearLayout root, ImageView btnDeleteGroup, MaterialButton btnUpgradePremium, LinearLayout layoutActiveBadge, LinearLayout layoutFeatures, LinearLayout layoutFeaturesContent, LinearLayout layoutLimitReached, LinearLayout layoutServers, LinearLayout layoutTrafficProgress, LinearLayout layoutTrialInfo, LinearLayout layoutUpsell, LinearLayout layoutValidUntil, TextView tvFeaturesTitle, TextView tvGroupDescription, TextView tvGroupName, TextView tvLimitReachedMessage, TextView tvLimitResetTime, TextView tvValidUntil) {
    this.root = root;
    this.btnDeleteGroup = btnDeleteGroup;
    this.btnUpgradePremium = btnUpgradePremium;
    this.layoutActiveBadge = layoutActiveBadge;
    this.layoutFeatures = layoutFeatures;
    this.layoutFeaturesContent = layoutFeaturesContent;
    this.layoutLimitReached = layoutLimitReached;
    this.layoutServers = layoutServers;
    this.layoutTrafficProgress = layoutTrafficProgress;
    this.layoutTrialInfo = layoutTrialInfo;
    this.layoutUpsell = layoutUpsell;
    this.layoutValidUntil = layoutValidUntil;
    this.tvFeaturesTitle = tvFeaturesTitle;
    this.tvGroupDescription = tvGroupDescription;
    this.tvGroupName = tvGroupName;
    this.tvLimitReachedMessage = tvLimitReachedMessage;
    this.tvLimitResetTime = tvLimitResetTime;
    this.tvValidUntil = tvValidUntil;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ItemServerGroupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemServerGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_server_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemServerGroupBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnDeleteGroup;
      ImageView btnDeleteGroup = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteGroup == null) {
        break missingId;
      }

      id = R.id.btnUpgradePremium;
      MaterialButton btnUpgradePremium = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradePremium == null) {
        break missingId;
      }

      id = R.id.layoutActiveBadge;
      LinearLayout layoutActiveBadge = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutActiveBadge == null) {
        break missingId;
      }

      id = R.id.layoutFeatures;
      LinearLayout layoutFeatures = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutFeatures == null) {
        break missingId;
      }

      id = R.id.layoutFeaturesContent;
      LinearLayout layoutFeaturesContent = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutFeaturesContent == null) {
        break missingId;
      }

      id = R.id.layoutLimitReached;
      LinearLayout layoutLimitReached = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutLimitReached == null) {
        break missingId;
      }

      id = R.id.layoutServers;
      LinearLayout layoutServers = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutServers == null) {
        break missingId;
      }

      id = R.id.layoutTrafficProgress;
      LinearLayout layoutTrafficProgress = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutTrafficProgress == null) {
        break missingId;
      }

      id = R.id.layoutTrialInfo;
      LinearLayout layoutTrialInfo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutTrialInfo == null) {
        break missingId;
      }

      id = R.id.layoutUpsell;
      LinearLayout layoutUpsell = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutUpsell == null) {
        break missingId;
      }

      id = R.id.layoutValidUntil;
      LinearLayout layoutValidUntil = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (layoutValidUntil == null) {
        break missingId;
      }

      id = R.id.tvFeaturesTitle;
      TextView tvFeaturesTitle = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturesTitle == null) {
        break missingId;
      }

      id = R.id.tvGroupDescription;
      TextView tvGroupDescription = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvGroupDescription == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvLimitReachedMessage;
      TextView tvLimitReachedMessage = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLimitReachedMessage == null) {
        break missingId;
      }

      id = R.id.tvLimitResetTime;
      TextView tvLimitResetTime = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvLimitResetTime == null) {
        break missingId;
      }

      id = R.id.tvValidUntil;
      TextView tvValidUntil = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvValidUntil == null) {
        break missingId;
      }

      return new ItemServerGroupBinding((LinearLayout) rootView, btnDeleteGroup, btnUpgradePremium, layoutActiveBadge, layoutFeatures, layoutFeaturesContent, layoutLimitReached, layoutServers, layoutTrafficProgress, layoutTrialInfo, layoutUpsell, layoutValidUntil, tvFeaturesTitle, tvGroupDescription, tvGroupName, tvLimitReachedMessage, tvLimitResetTime, tvValidUntil);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
