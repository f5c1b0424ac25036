package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** View binding of layout/activity_simple_connect.xml. */
public final class ActivityMainBinding implements ViewBinding {
  public final ConstraintLayout rootView;
  public final BottomNavigationView bottomNav;
  public final View bottomScrim;
  public final ImageView speedTestButton;
  public final ImageView toolbarAvatar;
  public final LinearLayout brandIcon;
  public final LinearLayout sectionFooter;
  public final LinearLayout sectionHeader;
  public final View topScrim;
  public final LinearLayout header;
  public final FrameLayout coordinator;

  public ActivityMainBinding(ConstraintLayout rootView, BottomNavigationView bottomNav, View bottomScrim, ImageView speedTestButton, ImageView toolbarAvatar, LinearLayout brandIcon, LinearLayout sectionFooter, LinearLayout sectionHeader, View topScrim) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.bottomScrim = bottomScrim;
    this.speedTestButton = speedTestButton;
    this.toolbarAvatar = toolbarAvatar;
    this.brandIcon = brandIcon;
    this.sectionFooter = sectionFooter;
    this.sectionHeader = sectionHeader;
    this.topScrim = topScrim;
    this.header = sectionHeader;
    this.coordinator = rootView.findViewById(R.id.container);
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_simple_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.bottomScrim;
      View bottomScrim = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (bottomScrim == null) {
        break missingId;
      }

      id = R.id.btnHeaderChat;
      ImageView speedTestButton = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (speedTestButton == null) {
        break missingId;
      }

      id = R.id.ivHeaderAvatar;
      ImageView toolbarAvatar = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (toolbarAvatar == null) {
        break missingId;
      }

      id = R.id.ivLogoHeader;
      LinearLayout brandIcon = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (brandIcon == null) {
        break missingId;
      }

      id = R.id.sectionFooter;
      LinearLayout sectionFooter = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionFooter == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      LinearLayout sectionHeader = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.topScrim;
      View topScrim = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (topScrim == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, bottomScrim, speedTestButton, toolbarAvatar, brandIcon, sectionFooter, sectionHeader, topScrim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
