/*
 * Runs one of a fixed set of actions on a target object, chosen by an integer kind, and returns
 * the result from invoke. Eight kinds inflate an activity's layout with no parent, look up
 * required child views by id, and wrap the root and chosen views in a binding object; the first
 * view not found stops the lookup with a NullPointerException naming its id. Other kinds turn the
 * target into a list or iterator, call finish, dismiss or updateColors, or read tunnel state. Both
 * fields are final, so an instance may be invoked repeatedly.
 */
package app.core;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrinia.vpn.lifecycle.LifecycleScreenActivity;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.AboutMenuActivity;
import com.dalrinia.vpn.ui.CheckUpdateActivity;
import com.dalrinia.vpn.ui.LegalActivity;
import com.dalrinia.vpn.ui.LegalMenuActivity;
import com.dalrinia.vpn.ui.LicenseTextActivity;
import com.dalrinia.vpn.ui.OssLicensesActivity;
import com.dalrinia.vpn.ui.SplashActivity;
import com.dalrinia.vpn.ui.StatisticsActivity;
import com.dalrinia.vpn.ui.UrlSchemeActivity;
import com.dalrinia.vpn.ui.WaveBackgroundView;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.ui.home.PaywallBottomSheet;
import com.dalrinia.vpn.ui.home.TelegramPaymentBottomSheet;
import com.google.android.material.button.MaterialButton;

import io.github.g00fy2.quickie.QRScannerActivity;


/**
 * Holds an immutable kind and target and does all its work in invoke. Nothing is checked at
 * construction, so a target of the wrong type for its kind fails with a ClassCastException only
 * when invoke runs. An inflating kind builds a new view tree and binding on each call, so repeated
 * calls do not share views.
 */
public final class ActionDispatcher implements Function0 {

    /**
     * Selects the switch branch. A value without its own case, negative ones included, goes to
     * the default branch (kind 18).
     */
    public final int kind;
    /**
     * Receiver of the action. The runtime type it must have depends on kind: an AboutMenuActivity
     * for kind 0, an Object array for kind 1 and a Pair for kind 5. The default branch accepts any
     * type and hands it back as is.
     */
    public final Object target;

    /**
     * Stores both values without checks. With a null target the default branch returns null, while
     * the other branches cast it without error and then fail when they use it.
     */
    public ActionDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Every branch either returns a value or throws. Actions with nothing to return give
     * Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        // Anything the switch throws, including a ClassCastException from a target of the wrong
        // type and the NullPointerException for a missing view, reaches the catch below and is
        // rethrown as the same object, not wrapped.
        try {
            Object receiver = target;
            // Kinds 2, 7, 15, 16, 17, 19 and 24 have no case of their own, so like any value above
            // 26 they reach the default branch.
            switch (kind) {
                case 0: {
                    // Only the activity's layout inflater is used. The cast fails unless the
                    // target is an AboutMenuActivity or a subclass of it.
                    final Activity activity = (AboutMenuActivity) receiver;
                    // Inflating with a null parent and attachToRoot false leaves the new tree
                    // unattached. The binding returned below holds its root, which appears only
                    // once something adds it to a window or parent.
                    View aboutMenuContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_about_menu, null, false);
                    // appHeader is the first required id here, so a layout lacking it fails before
                    // any other view is searched.
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    // findChildViewById searches the root's children and their descendants for the
                    // id and returns null when there is none. Each lookup first stores its id in
                    // id, so when a check fails, id names exactly the view that was missing.
                    View view = androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                    if (view != null) {
                        // appHeader goes to AppHeaderBinding.bind and bottomBarContainer to
                        // InfoUtil.bind as soon as each is found, before the later views are
                        // checked.
                        AppHeaderBinding.bind(view);
                        id = com.dalrinia.vpn.site.R.id.bottomBarContainer;
                        view = androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                        if (view != null) {
                            InfoUtil.bind(view);
                            id = com.dalrinia.vpn.site.R.id.btnBack;
                            ImageButton btnBack = (ImageButton) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                            if (btnBack != null) {
                                id = com.dalrinia.vpn.site.R.id.cardAppInfo;
                                CardView cardAppInfo = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                if (cardAppInfo != null) {
                                    id = com.dalrinia.vpn.site.R.id.cardLicenseAgreement;
                                    CardView cardLicenseAgreement = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                    if (cardLicenseAgreement != null) {
                                        id = com.dalrinia.vpn.site.R.id.cardOssLicenses;
                                        CardView cardOssLicenses = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                        if (cardOssLicenses != null) {
                                            id = com.dalrinia.vpn.site.R.id.cardPrivacyPolicy;
                                            CardView cardPrivacyPolicy = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                            if (cardPrivacyPolicy != null) {
                                                id = com.dalrinia.vpn.site.R.id.cardTermsOfService;
                                                CardView cardTermsOfService = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                if (cardTermsOfService != null) {
                                                    // header and sectionContent must be present for the
                                                    // lookup to succeed, yet neither is passed to
                                                    // AboutMenuBinding. The same holds for appHeader and
                                                    // bottomBarContainer, whose bind results are not
                                                    // kept.
                                                    id = com.dalrinia.vpn.site.R.id.header;
                                                    LinearLayout header = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                    if (header != null) {
                                                        id = com.dalrinia.vpn.site.R.id.sectionContent;
                                                        ScrollView sectionContent = (ScrollView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                        if (sectionContent != null) {
                                                            id = com.dalrinia.vpn.site.R.id.tvVersion;
                                                            TextView tvVersion = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                            if (tvVersion != null) {
                                                                // Reached only when all eleven lookups succeed. The
                                                                // binding gets the root and seven of the views, and
                                                                // the root must be a ConstraintLayout, or the cast
                                                                // throws ClassCastException.
                                                                return new AboutMenuBinding((ConstraintLayout) aboutMenuContentLayout, btnBack, cardAppInfo, cardLicenseAgreement, cardOssLicenses, cardPrivacyPolicy, cardTermsOfService, tvVersion);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every failed check in this case falls through to here. Example: if
                    // appHeader, bottomBarContainer and btnBack are found but cardAppInfo is not,
                    // id was last set to cardAppInfo, so getResourceName gives that entry's full
                    // resource name and the message reports cardAppInfo.
                    String message = "Missing required view with ID: "
                            .concat(aboutMenuContentLayout.getResources().getResourceName(id));
                    // The type is NullPointerException whichever id failed, and all eight
                    // inflating cases end the same way.
                    throw new NullPointerException(message);
                }

                case 1:
                    // Returns a List of the array's elements in index order, and an empty array
                    // gives an empty list. The target must be a reference array, since an int[] or
                    // other primitive array fails the Object[] cast.
                    return ArraysKt.toList((Object[]) receiver);

                case 3: {
                    final Activity activity = (CheckUpdateActivity) receiver;
                    View checkUpdateContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_check_update, null, false);
                    // Three views are required, checked in the order check_pre_release,
                    // layout_check_update, tv_version. All three go into the binding together with
                    // the root.
                    int id = com.dalrinia.vpn.site.R.id.check_pre_release;
                    SwitchCompat checkPreRelease = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(checkUpdateContentLayout, id);
                    if (checkPreRelease != null) {
                        id = com.dalrinia.vpn.site.R.id.layout_check_update;
                        LinearLayout layoutCheckUpdate =
                                (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(checkUpdateContentLayout, id);
                        if (layoutCheckUpdate != null) {
                            id = com.dalrinia.vpn.site.R.id.tv_version;
                            TextView tvVersion = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(checkUpdateContentLayout, id);
                            if (tvVersion != null) {
                                // The root must be a ScrollView. A different root class in
                                // activity_check_update throws ClassCastException here, after all
                                // three views were found.
                                return new CheckUpdateBinding((ScrollView) checkUpdateContentLayout, checkPreRelease, layoutCheckUpdate, tvVersion);
                            }
                        }
                    }

                    // As in kind 0, id names the first of the three views that was missing.
                    String message = "Missing required view with ID: "
                            .concat(checkUpdateContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 4:
                    // Returns the iterator the target supplies, without advancing it, so the
                    // caller consumes the elements.
                    return ((Iterable<?>) receiver).iterator();

                case 5:
                    // Builds the two-element list [first, second] from the pair. Its size is 2
                    // even when a component is null, so Pair(1, null) gives [1, null].
                    return TuplesKt.toList((Pair) receiver);

                case 6: {
                    final ConnectButtonView buttonView = (ConnectButtonView) receiver;
                    // updateColors runs once per invoke, and running this instance again calls it
                    // again. The Unit return carries no outcome.
                    buttonView.updateColors();
                    return Unit.INSTANCE;
                }

                case 8: {
                    final Activity activity = (LegalActivity) receiver;
                    View legalContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_legal, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View legalAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);

                    // Same order as kind 0: appHeader and bottomBarContainer are found and bound
                    // first, then the remaining eleven views are checked one by one.
                    if (legalAppHeader != null) {
                        AppHeaderBinding.bind(legalAppHeader);

                        id = com.dalrinia.vpn.site.R.id.bottomBarContainer;
                        View bottomBarView = androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                        if (bottomBarView != null) {
                            InfoUtil.bind(bottomBarView);

                            id = com.dalrinia.vpn.site.R.id.btnBack;
                            // btnBack is read as an ImageView here, while kinds 0, 9 and 21 read
                            // the same id as an ImageButton, so each layout must supply a view of
                            // the class its kind casts to.
                            ImageView btnBack2 = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                            if (btnBack2 != null) {
                                id = com.dalrinia.vpn.site.R.id.btnClose;
                                MaterialButton btnClose =
                                        (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                if (btnClose != null) {
                                    id = com.dalrinia.vpn.site.R.id.btnRetry;
                                    MaterialButton btnRetry =
                                            (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                    if (btnRetry != null) {
                                        id = com.dalrinia.vpn.site.R.id.errorContainer;
                                        LinearLayout errorContainer =
                                                (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                        if (errorContainer != null) {
                                            id = com.dalrinia.vpn.site.R.id.progressBar;
                                            ProgressBar progressBar =
                                                    (ProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                            if (progressBar != null) {
                                                // sectionContent is a FrameLayout in this layout.
                                                // It, sectionFooter, sectionHeader and tvError must
                                                // exist but are left out of LegalBinding.
                                                id = com.dalrinia.vpn.site.R.id.sectionContent;
                                                FrameLayout sectionContent2 =
                                                        (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                if (sectionContent2 != null) {
                                                    id = com.dalrinia.vpn.site.R.id.sectionFooter;
                                                    LinearLayout sectionFooter =
                                                            (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                    if (sectionFooter != null) {
                                                        id = com.dalrinia.vpn.site.R.id.sectionHeader;
                                                        LinearLayout sectionHeader =
                                                                (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                        if (sectionHeader != null) {
                                                            id = com.dalrinia.vpn.site.R.id.tvError;
                                                            TextView tvError3 =
                                                                    (TextView) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                            if (tvError3 != null) {
                                                                id = com.dalrinia.vpn.site.R.id.tvTitle;
                                                                TextView tvTitle =
                                                                        (TextView) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                                if (tvTitle != null) {
                                                                    id = com.dalrinia.vpn.site.R.id.webView;
                                                                    WebView webView =
                                                                            (WebView) androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                                                                    if (webView != null) {
                                                                        // Reached only after all thirteen lookups succeed.
                                                                        // LegalBinding receives the root, cast to
                                                                        // ConstraintLayout, and seven of the found views.
                                                                        return new LegalBinding(
                                                                                (ConstraintLayout) legalContentLayout, btnBack2, btnClose, btnRetry,
                                                                                errorContainer, progressBar, tvTitle, webView);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reports the first missing view. With webView absent and every other view
                    // present, id is webView when the checks stop, so the message names webView.
                    String message = "Missing required view with ID: "
                            .concat(legalContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 9: {
                    final Activity activity = (LegalMenuActivity) receiver;
                    // The inflated root is cast to ConstraintLayout below, so activity_legal_menu
                    // must have that root class.
                    View linearLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_legal_menu, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View rowAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);

                    // appHeader and bottomBarContainer get the kind 0 handling here too, and their
                    // bind results are dropped as well.
                    if (rowAppHeader != null) {
                        AppHeaderBinding.bind(rowAppHeader);

                        id = com.dalrinia.vpn.site.R.id.bottomBarContainer;
                        View rowBottomBar = androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                        if (rowBottomBar != null) {
                            InfoUtil.bind(rowBottomBar);
                            id = com.dalrinia.vpn.site.R.id.btnBack;

                            ImageButton rowBtnBack = (ImageButton)
                                    androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                            if (rowBtnBack != null) {
                                id = com.dalrinia.vpn.site.R.id.cardLicenseAgreement;
                                CardView rowCardLicense = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                if (rowCardLicense != null) {
                                    id = com.dalrinia.vpn.site.R.id.cardPrivacyPolicy;
                                    CardView rowCardPrivacy = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                    if (rowCardPrivacy != null) {
                                        id = com.dalrinia.vpn.site.R.id.cardTermsOfService;
                                        CardView rowCardTerms = (CardView) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                        if (rowCardTerms != null) {
                                            // header, sectionContent and sectionContentScroll are
                                            // required here but not handed to RowBinding, which
                                            // takes the root, btnBack, three cards and tvVersion.
                                            id = com.dalrinia.vpn.site.R.id.header;
                                            LinearLayout rowHeader = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                            if (rowHeader != null) {
                                                id = com.dalrinia.vpn.site.R.id.sectionContent;
                                                LinearLayout rowSectionContent = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                                if (rowSectionContent != null) {
                                                    id = com.dalrinia.vpn.site.R.id.sectionContentScroll;
                                                    ScrollView rowSectionScroll = (ScrollView) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                                    if (rowSectionScroll != null) {
                                                        id = com.dalrinia.vpn.site.R.id.tvVersion;
                                                        TextView rowTvVersion = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);
                                                        if (rowTvVersion != null) {
                                                            return new RowBinding((ConstraintLayout) linearLayout, rowBtnBack, rowCardLicense, rowCardPrivacy, rowCardTerms, rowTvVersion);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(linearLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 10: {
                    final Activity activity = (LicenseTextActivity) receiver;
                    // Kinds 10 and 12 differ only in the activity class the target is cast to.
                    // Both return a LicenseTextBinding from its static inflate, given the
                    // activity's layout inflater.
                    return LicenseTextBinding.inflate(activity.getLayoutInflater());
                }

                // Finishes the target activity and returns Unit. The activity's own finishing
                // steps run later through the platform, not inside this call.
                case 11:
                    ((LifecycleScreenActivity) receiver).finish();
                    return Unit.INSTANCE;

                case 12: {
                    final Activity activity = (OssLicensesActivity) receiver;
                    return LicenseTextBinding.inflate(activity.getLayoutInflater());
                }

                // Kinds 13 and 23 both call dismiss and return Unit. Only the class the target is
                // cast to differs.
                case 13:
                    ((PaywallBottomSheet) receiver).dismiss();
                    return Unit.INSTANCE;

                case 14: {
                    // The cast checks for QRScannerActivity even though only Activity.finish is
                    // used, so any other activity type here throws ClassCastException.
                    final Activity activity = (QRScannerActivity) receiver;
                    activity.finish();
                    return Unit.INSTANCE;
                }

                // Kind 18 and every unmatched kind share this branch, which returns the target
                // unchanged, null included, and does nothing else.
                case 18:
                default:
                    return receiver;

                case 20: {
                    final Activity activity = (SplashActivity) receiver;
                    View splashContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_splash, null, false);
                    // vGlow is fetched as a plain View, so any view class satisfies it, while
                    // waveBackground must be a WaveBackgroundView.
                    int id = com.dalrinia.vpn.site.R.id.ivLogo;
                    ImageView ivLogo = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                    if (ivLogo != null) {
                        // progressBar has the same id name as the one checked in kind 8, but each
                        // kind searches only its own newly inflated tree.
                        id = com.dalrinia.vpn.site.R.id.progressBar;
                        ProgressBar progressBar2 = (ProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                        if (progressBar2 != null) {
                            id = com.dalrinia.vpn.site.R.id.tvAppName;
                            TextView tvAppName = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                            if (tvAppName != null) {
                                id = com.dalrinia.vpn.site.R.id.tvPoweredBy;
                                TextView tvPoweredBy = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                                if (tvPoweredBy != null) {
                                    id = com.dalrinia.vpn.site.R.id.tvSubtitle;
                                    TextView tvSubtitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                                    if (tvSubtitle != null) {
                                        id = com.dalrinia.vpn.site.R.id.vGlow;
                                        View vGlow = androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                                        if (vGlow != null) {
                                            id = com.dalrinia.vpn.site.R.id.waveBackground;
                                            WaveBackgroundView waveBackground = (WaveBackgroundView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                                            if (waveBackground != null) {
                                                // waveBackground must exist for this line to run but
                                                // is not passed on. SplashBinding receives the root
                                                // and the other six views.
                                                return new SplashBinding((ConstraintLayout) splashContentLayout, ivLogo, progressBar2, tvAppName, tvPoweredBy, tvSubtitle, vGlow);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(splashContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 21: {
                    final Activity activity = (StatisticsActivity) receiver;
                    View statisticsContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_statistics, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View statAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);

                    if (statAppHeader != null) {
                        // As in kinds 0, 8 and 9, appHeader and bottomBarContainer are bound as
                        // they are found, and the bind results are not kept.
                        AppHeaderBinding.bind(statAppHeader);

                        id = com.dalrinia.vpn.site.R.id.bottomBarContainer;
                        View statBottomBar = androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);
                        if (statBottomBar != null) {
                            InfoUtil.bind(statBottomBar);
                            id = com.dalrinia.vpn.site.R.id.btnBack;

                            ImageButton statBtnBack = (ImageButton)
                                    androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);
                            if (statBtnBack != null) {
                                id = com.dalrinia.vpn.site.R.id.container;
                                FrameLayout statContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);
                                if (statContainer != null) {
                                    id = com.dalrinia.vpn.site.R.id.header;
                                    LinearLayout statHeader = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);
                                    if (statHeader != null) {
                                        id = com.dalrinia.vpn.site.R.id.tvTitle;
                                        TextView statTvTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);
                                        if (statTvTitle != null) {
                                            // Of the six required views only btnBack reaches
                                            // StatisticsBinding. container, header and tvTitle are
                                            // checked for presence only.
                                            return new StatisticsBinding((ConstraintLayout) statisticsContentLayout, statBtnBack);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With container absent, for example, id is container and the message names
                    // it, even though container would not have reached the binding.
                    String message = "Missing required view with ID: "
                            .concat(statisticsContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 22: {
                    // Unlike the other inflating kinds, the target is cast only to Activity, so
                    // any activity subclass is accepted.
                    final Activity activity = (Activity) receiver;
                    View taskerContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_tasker, null, false);
                    int id = com.dalrinia.vpn.site.R.id.listview;
                    // listview is looked up first, so when both views are missing the message
                    // names listview.
                    ListView listview = (ListView) androidx.viewbinding.ViewBindings.findChildViewById(taskerContentLayout, id);
                    if (listview != null) {
                        id = com.dalrinia.vpn.site.R.id.switch_start_service;
                        SwitchCompat switchStartService =
                                (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(taskerContentLayout, id);
                        if (switchStartService != null) {
                            // Requires listview and switch_start_service, but only the switch goes
                            // into TaskerBinding, with the root cast to LinearLayout.
                            return new TaskerBinding((LinearLayout) taskerContentLayout, switchStartService);
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(taskerContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 23:
                    ((TelegramPaymentBottomSheet) receiver).dismiss();
                    return Unit.INSTANCE;

                case 25:
                    // Reads the tunnel state through the target's VPN controller on every call, so
                    // the value is current at invoke, not at construction. A primitive result is
                    // boxed to match the Object return type.
                    return ((TunnelWatchers) receiver).getVpnController().isTunnelActive();

                case 26: {
                    final Activity activity = (UrlSchemeActivity) receiver;
                    View urlSchemeContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_logcat, null, false);
                    int id = com.dalrinia.vpn.site.R.id.recycler_view;
                    RecyclerView recyclerView =
                            (RecyclerView) androidx.viewbinding.ViewBindings.findChildViewById(urlSchemeContentLayout, id);
                    // recycler_view comes first in the check order, so if it is missing,
                    // refreshLayout is never looked up.
                    if (recyclerView != null) {
                        id = com.dalrinia.vpn.site.R.id.refreshLayout;
                        SwipeRefreshLayout refreshLayout =
                                (SwipeRefreshLayout) androidx.viewbinding.ViewBindings.findChildViewById(urlSchemeContentLayout, id);
                        if (refreshLayout != null) {
                            return new UrlSchemeBinding((RelativeLayout) urlSchemeContentLayout);
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(urlSchemeContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. Putting throw before it tells the compiler this path
            // ends, so no return is needed after the try.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast checks nothing and the same throwable object is
        // thrown, with its type and stack trace unchanged.
        throw (T) thrown;
    }
}
