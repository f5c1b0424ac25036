package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/** View binding of layout/fragment_more_new.xml. */
public final class FragmentMoreNewBinding implements ViewBinding {
  public final FrameLayout root;
  public final MaterialButton btnActivatePromo;
  public final MaterialCardView cardAbout;
  public final MaterialCardView cardAccount;
  public final MaterialCardView cardAppBypass;
  public final LinearLayout cardAppBypassContainer;
  public final MaterialCardView cardAutoReconnect;
  public final MaterialCardView cardBypassZones;
  public final MaterialCardView cardCabinetLinks;
  public final MaterialCardView cardDiagnostics;
  public final MaterialCardView cardGiftCertificate;
  public final MaterialCardView cardLanguage;
  public final MaterialCardView cardLegal;
  public final MaterialCardView cardLinkAccounts;
  public final MaterialCardView cardNotifPermission;
  public final MaterialCardView cardNotificationHistory;
  public final MaterialCardView cardNotifications;
  public final MaterialCardView cardRepairConnection;
  public final MaterialCardView cardRestoreAccountData;
  public final MaterialCardView cardRestoreSubscription;
  public final MaterialCardView cardSpeedTest;
  public final MaterialCardView cardSpeedTestHistory;
  public final MaterialCardView cardStatistics;
  public final MaterialCardView cardTelegramChannel;
  public final MaterialCardView cardTelegramChat;
  public final MaterialCardView cardThemeContainer;
  public final MaterialCardView cardUpdateServers;
  public final MaterialCardView cardVpnLocation;
  public final MaterialCardView cardVpnPermission;
  public final MaterialCardView cardWelcomeGuide;
  public final View dividerSpeedTest;
  public final TextInputEditText etPromoCode;
  public final ImageView ivRepairChevron;
  public final NestedScrollView moreScroll;
  public final ProgressBar progressRepair;
  public final ProgressBar promoProgress;
  public final LinearLayout rowCabinetLinkTelegram;
  public final LinearLayout rowCabinetLinkWeb;
  public final TextView segThemeDark;
  public final TextView segThemeLight;
  public final SwitchMaterial switchAutoReconnect;
  public final SwitchMaterial switchCabinetLinkTelegram;
  public final SwitchMaterial switchCabinetLinkWeb;
  public final TextView tvCurrentLanguage;
  public final TextView tvNotifPermissionStatus;
  public final TextView tvRepairDesc;
  public final TextView tvVersion;
  public final TextView tvVpnPermissionStatus;

  public FragmentMoreNewBinding(FrameLayout root, MaterialButton btnActivatePromo, MaterialCardView cardAbout, MaterialCardView cardAccount, MaterialCardView cardAppBypass, LinearLayout cardAppBypassContainer, MaterialCardView cardAutoReconnect, MaterialCardView cardBypassZones, MaterialCardView cardCabinetLinks, MaterialCardView cardDiagnostics, MaterialCardView cardGiftCertificate, MaterialCardView cardLanguage, MaterialCardView cardLegal, MaterialCardView cardLinkAccounts, MaterialCardView cardNotifPermission, MaterialCardView cardNotificationHistory, MaterialCardView cardNotifications, MaterialCardView cardRepairConnection, MaterialCardView cardRestoreAccountData, MaterialCardView cardRestoreSubscription, MaterialCardView cardSpeedTest, MaterialCardView cardSpeedTestHistory, MaterialCardView cardStatistics, MaterialCardView cardTelegramChannel, MaterialCardView cardTelegramChat, MaterialCardView cardThemeContainer, MaterialCardView cardUpdateServers, MaterialCardView cardVpnLocation, MaterialCardView cardVpnPermission, MaterialCardView cardWelcomeGuide, View dividerSpeedTest, TextInputEditText etPromoCode, ImageView ivRepairChevron, NestedScrollView moreScroll, ProgressBar progressRepair, ProgressBar promoProgress, LinearLayout rowCabinetLinkTelegram, LinearLayout rowCabinetLinkWeb, TextView segThemeDark, TextView segThemeLight, SwitchMaterial switchAutoReconnect, SwitchMaterial switchCabinetLinkTelegram, SwitchMaterial switchCabinetLinkWeb, TextView tvCurrentLanguage, TextView tvNotifPermissionStatus, TextView tvRepairDesc, TextView tvVersion, TextView tvVpnPermissionStatus) {
    this.root = root;
    this.btnActivatePromo = btnActivatePromo;
    this.cardAbout = cardAbout;
    this.cardAccount = cardAccount;
    this.cardAppBypass = cardAppBypass;
    this.cardAppBypassContainer = cardAppBypassContainer;
    this.cardAutoReconnect = cardAutoReconnect;
    this.cardBypassZones = cardBypassZones;
    this.cardCabinetLinks = cardCabinetLinks;
    this.cardDiagnostics = cardDiagnostics;
    this.cardGiftCertificate = cardGiftCertificate;
    this.cardLanguage = cardLanguage;
    this.cardLegal = cardLegal;
    this.cardLinkAccounts = cardLinkAccounts;
    this.cardNotifPermission = cardNotifPermission;
    this.cardNotificationHistory = cardNotificationHistory;
    this.cardNotifications = cardNotifications;
    this.cardRepairConnection = cardRepairConnection;
    this.cardRestoreAccountData = cardRestoreAccountData;
    this.cardRestoreSubscription = cardRestoreSubscription;
    this.cardSpeedTest = cardSpeedTest;
    this.cardSpeedTestHistory = cardSpeedTestHistory;
    this.cardStatistics = cardStatistics;
    this.cardTelegramChannel = cardTelegramChannel;
    this.cardTelegramChat = cardTelegramChat;
    this.cardThemeContainer = cardThemeContainer;
    this.cardUpdateServers = cardUpdateServers;
    this.cardVpnLocation = cardVpnLocation;
    this.cardVpnPermission = cardVpnPermission;
    this.cardWelcomeGuide = cardWelcomeGuide;
    this.dividerSpeedTest = dividerSpeedTest;
    this.etPromoCode = etPromoCode;
    this.ivRepairChevron = ivRepairChevron;
    this.moreScroll = moreScroll;
    this.progressRepair = progressRepair;
    this.promoProgress = promoProgress;
    this.rowCabinetLinkTelegram = rowCabinetLinkTelegram;
    this.rowCabinetLinkWeb = rowCabinetLinkWeb;
    this.segThemeDark = segThemeDark;
    this.segThemeLight = segThemeLight;
    this.switchAutoReconnect = switchAutoReconnect;
    this.switchCabinetLinkTelegram = switchCabinetLinkTelegram;
    this.switchCabinetLinkWeb = switchCabinetLinkWeb;
    this.tvCurrentLanguage = tvCurrentLanguage;
    this.tvNotifPermissionStatus = tvNotifPermissionStatus;
    this.tvRepairDesc = tvRepairDesc;
    this.tvVersion = tvVersion;
    this.tvVpnPermissionStatus = tvVpnPermissionStatus;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static FragmentMoreNewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMoreNewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_more_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMoreNewBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnActivatePromo;
      MaterialButton btnActivatePromo = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (btnActivatePromo == null) {
        break missingId;
      }

      id = R.id.cardAbout;
      MaterialCardView cardAbout = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAbout == null) {
        break missingId;
      }

      id = R.id.cardAccount;
      MaterialCardView cardAccount = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAccount == null) {
        break missingId;
      }

      id = R.id.cardAppBypass;
      MaterialCardView cardAppBypass = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAppBypass == null) {
        break missingId;
      }

      id = R.id.cardAppBypassContainer;
      LinearLayout cardAppBypassContainer = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAppBypassContainer == null) {
        break missingId;
      }

      id = R.id.cardAutoReconnect;
      MaterialCardView cardAutoReconnect = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardAutoReconnect == null) {
        break missingId;
      }

      id = R.id.cardBypassZones;
      MaterialCardView cardBypassZones = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardBypassZones == null) {
        break missingId;
      }

      id = R.id.cardCabinetLinks;
      MaterialCardView cardCabinetLinks = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardCabinetLinks == null) {
        break missingId;
      }

      id = R.id.cardDiagnostics;
      MaterialCardView cardDiagnostics = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardDiagnostics == null) {
        break missingId;
      }

      id = R.id.cardGiftCertificate;
      MaterialCardView cardGiftCertificate = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardGiftCertificate == null) {
        break missingId;
      }

      id = R.id.cardLanguage;
      MaterialCardView cardLanguage = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardLanguage == null) {
        break missingId;
      }

      id = R.id.cardLegal;
      MaterialCardView cardLegal = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardLegal == null) {
        break missingId;
      }

      id = R.id.cardLinkAccounts;
      MaterialCardView cardLinkAccounts = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardLinkAccounts == null) {
        break missingId;
      }

      id = R.id.cardNotifPermission;
      MaterialCardView cardNotifPermission = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardNotifPermission == null) {
        break missingId;
      }

      id = R.id.cardNotificationHistory;
      MaterialCardView cardNotificationHistory = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardNotificationHistory == null) {
        break missingId;
      }

      id = R.id.cardNotifications;
      MaterialCardView cardNotifications = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardNotifications == null) {
        break missingId;
      }

      id = R.id.cardRepairConnection;
      MaterialCardView cardRepairConnection = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardRepairConnection == null) {
        break missingId;
      }

      id = R.id.cardRestoreAccountData;
      MaterialCardView cardRestoreAccountData = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardRestoreAccountData == null) {
        break missingId;
      }

      id = R.id.cardRestoreSubscription;
      MaterialCardView cardRestoreSubscription = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardRestoreSubscription == null) {
        break missingId;
      }

      id = R.id.cardSpeedTest;
      MaterialCardView cardSpeedTest = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedTest == null) {
        break missingId;
      }

      id = R.id.cardSpeedTestHistory;
      MaterialCardView cardSpeedTestHistory = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedTestHistory == null) {
        break missingId;
      }

      id = R.id.cardStatistics;
      MaterialCardView cardStatistics = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardStatistics == null) {
        break missingId;
      }

      id = R.id.cardTelegramChannel;
      MaterialCardView cardTelegramChannel = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardTelegramChannel == null) {
        break missingId;
      }

      id = R.id.cardTelegramChat;
      MaterialCardView cardTelegramChat = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardTelegramChat == null) {
        break missingId;
      }

      id = R.id.cardThemeContainer;
      MaterialCardView cardThemeContainer = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardThemeContainer == null) {
        break missingId;
      }

      id = R.id.cardUpdateServers;
      MaterialCardView cardUpdateServers = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateServers == null) {
        break missingId;
      }

      id = R.id.cardVpnLocation;
      MaterialCardView cardVpnLocation = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardVpnLocation == null) {
        break missingId;
      }

      id = R.id.cardVpnPermission;
      MaterialCardView cardVpnPermission = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardVpnPermission == null) {
        break missingId;
      }

      id = R.id.cardWelcomeGuide;
      MaterialCardView cardWelcomeGuide = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cardWelcomeGuide == null) {
        break missingId;
      }

      id = R.id.dividerSpeedTest;
      View dividerSpeedTest = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (dividerSpeedTest == null) {
        break missingId;
      }

      id = R.id.etPromoCode;
      TextInputEditText etPromoCode = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (etPromoCode == null) {
        break missingId;
      }

      id = R.id.ivRepairChevron;
      ImageView ivRepairChevron = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (ivRepairChevron == null) {
        break missingId;
      }

      id = R.id.moreScroll;
      NestedScrollView moreScroll = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (moreScroll == null) {
        break missingId;
      }

      id = R.id.progressRepair;
      ProgressBar progressRepair = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressRepair == null) {
        break missingId;
      }

      id = R.id.promoProgress;
      ProgressBar promoProgress = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (promoProgress == null) {
        break missingId;
      }

      id = R.id.rowCabinetLinkTelegram;
      LinearLayout rowCabinetLinkTelegram = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (rowCabinetLinkTelegram == null) {
        break missingId;
      }

      id = R.id.rowCabinetLinkWeb;
      LinearLayout rowCabinetLinkWeb = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (rowCabinetLinkWeb == null) {
        break missingId;
      }

      id = R.id.segThemeDark;
      TextView segThemeDark = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (segThemeDark == null) {
        break missingId;
      }

      id = R.id.segThemeLight;
      TextView segThemeLight = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (segThemeLight == null) {
        break missingId;
      }

      id = R.id.switchAutoReconnect;
      SwitchMaterial switchAutoReconnect = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (switchAutoReconnect == null) {
        break missingId;
      }

      id = R.id.switchCabinetLinkTelegram;
      SwitchMaterial switchCabinetLinkTelegram = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (switchCabinetLinkTelegram == null) {
        break missingId;
      }

      id = R.id.switchCabinetLinkWeb;
      SwitchMaterial switchCabinetLinkWeb = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (switchCabinetLinkWeb == null) {
        break missingId;
      }

      id = R.id.tvCurrentLanguage;
      TextView tvCurrentLanguage = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentLanguage == null) {
        break missingId;
      }

      id = R.id.tvNotifPermissionStatus;
      TextView tvNotifPermissionStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvNotifPermissionStatus == null) {
        break missingId;
      }

      id = R.id.tvRepairDesc;
      TextView tvRepairDesc = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvRepairDesc == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvVpnPermissionStatus;
      TextView tvVpnPermissionStatus = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (tvVpnPermissionStatus == null) {
        break missingId;
      }

      return new FragmentMoreNewBinding((FrameLayout) rootView, btnActivatePromo, cardAbout, cardAccount, cardAppBypass, cardAppBypassContainer, cardAutoReconnect, cardBypassZones, cardCabinetLinks, cardDiagnostics, cardGiftCertificate, cardLanguage, cardLegal, cardLinkAccounts, cardNotifPermission, cardNotificationHistory, cardNotifications, cardRepairConnection, cardRestoreAccountData, cardRestoreSubscription, cardSpeedTest, cardSpeedTestHistory, cardStatistics, cardTelegramChannel, cardTelegramChat, cardThemeContainer, cardUpdateServers, cardVpnLocation, cardVpnPermission, cardWelcomeGuide, dividerSpeedTest, etPromoCode, ivRepairChevron, moreScroll, progressRepair, promoProgress, rowCabinetLinkTelegram, rowCabinetLinkWeb, segThemeDark, segThemeLight, switchAutoReconnect, switchCabinetLinkTelegram, switchCabinetLinkWeb, tvCurrentLanguage, tvNotifPermissionStatus, tvRepairDesc, tvVersion, tvVpnPermissionStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
