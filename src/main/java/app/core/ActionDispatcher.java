package app.core;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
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
import androidx.core.app.NotificationManagerCompat;
import androidx.work.impl.WorkDatabase;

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
import com.dalrinia.vpn.ui.TaskerActivity;
import com.dalrinia.vpn.ui.UrlSchemeActivity;
import com.dalrinia.vpn.ui.WaveBackgroundView;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.ui.home.PaywallBottomSheet;
import com.dalrinia.vpn.ui.home.TelegramPaymentBottomSheet;
import com.google.android.material.button.MaterialButton;

import io.github.g00fy2.quickie.QRScannerActivity;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one of a fixed set of actions chosen by kind against target. Each kind casts target to its
 * own type, so a mismatched pair fails with ClassCastException only when invoke runs.
 */
public final class ActionDispatcher implements Function0 {

    /**
     * Selects the switch branch. Values 0 through 27 have their own case, and any other value,
     * negative ones included, goes to the default branch.
     */
    public final int kind;
    /**
     * Receiver of the action. Its runtime type must match what the branch for kind casts it to.
     */
    public final Object target;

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
        // Any Throwable from a branch, checked or not, leaves through sneakyThrow unchanged and is
        // never wrapped.
        try {
            Object receiver = target;
            switch (kind) {
                case 0: {
                    // The layout is inflated with a null parent and attachToRoot false, so the
                    // root stays detached and no parent shapes its layout params.
                    final Activity activity = (AboutMenuActivity) receiver;
                    View aboutMenuContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_about_menu, null, false);
                    // id is reassigned just before each lookup, and the chain stops at the first
                    // null. On fall-through, id therefore names the first missing view. Keep that
                    // order when adding a view.
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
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
                                                    id = com.dalrinia.vpn.site.R.id.header;
                                                    LinearLayout header = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                    if (header != null) {
                                                        id = com.dalrinia.vpn.site.R.id.sectionContent;
                                                        ScrollView sectionContent = (ScrollView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                        if (sectionContent != null) {
                                                            id = com.dalrinia.vpn.site.R.id.tvVersion;
                                                            TextView tvVersion = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(aboutMenuContentLayout, id);
                                                            if (tvVersion != null) {
                                                                // The cast requires the root of activity_about_menu
                                                                // to be a ConstraintLayout.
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

                    // Reached only when a lookup returned null. The message carries the resource
                    // name of that id.
                    String message = "Missing required view with ID: "
                            .concat(aboutMenuContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 1:
                    // The receiver must be an array of references; a primitive array fails this
                    // cast.
                    return ArraysKt.toList((Object[]) receiver);

                case 2:
                    return ValueHolder.unwrap((ValueHolder) receiver);

                case 3: {
                    // Same lookup chain as kind 0, with no header or bottom bar binding.
                    final Activity activity = (CheckUpdateActivity) receiver;
                    View checkUpdateContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_check_update, null, false);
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
                                // The root of activity_check_update must be a ScrollView.
                                return new CheckUpdateBinding((ScrollView) checkUpdateContentLayout, checkPreRelease, layoutCheckUpdate, tvVersion);
                            }
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(checkUpdateContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 4:
                    // Each call asks the receiver for a new iterator.
                    return ((Iterable<?>) receiver).iterator();

                case 5:
                    return TuplesKt.toList((Pair) receiver);

                case 6: {
                    final ConnectButtonView buttonView = (ConnectButtonView) receiver;
                    buttonView.updateColors();
                    return Unit.INSTANCE;
                }

                case 7: {
                    // Sizes an in-memory cache as a fraction of the app's heap class.
                    final Context context = (Context) ((ContextHolder) receiver).context;
                    // The default share is 20 percent. Low-RAM devices get 15 percent.
                    double percent = 0.2;
                    // If the ActivityManager lookup or the low-RAM query throws, percent stays
                    // 0.2.
                    try {
                        final ActivityManager am = (ActivityManager) context.getSystemService(ActivityManager.class);
                        Intrinsics.checkNotNull(am);
                        if (am.isLowRamDevice()) {
                            percent = 0.15;
                        }
                    } catch (Exception e) {
                    }

                    // Guards against out-of-range edits to the fractions above. Both current
                    // values pass.
                    if (!(0.0 <= percent && percent <= 1.0)) {
                        throw new IllegalArgumentException("percent must be in the range [0.0, 1.0].");
                    }

                    // The same stats object goes to whichever store is chosen and to the holder.
                    final AlertDialogBuilder stats = new AlertDialogBuilder(5);
                    int memoryClass;
                    // The memory class is in megabytes. The large value is used only when the
                    // app's manifest sets FLAG_LARGE_HEAP.
                    try {
                        final ActivityManager am = (ActivityManager) context.getSystemService(ActivityManager.class);
                        Intrinsics.checkNotNull(am);
                        memoryClass = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP)
                                != 0 ? am.getLargeMemoryClass() : am.getMemoryClass();
                    } catch (Exception e) {
                        // Fallback when the ActivityManager is unavailable or the query throws.
                        memoryClass = 256;
                    }

                    // Long multiplication keeps the result from overflowing int. For example, 256
                    // * 1048576 = 268435456 bytes.
                    final long maxMemory = memoryClass * 1048576L;
                    // Truncated toward zero. With 268435456 bytes, 0.2 gives 53687091 and 0.15
                    // gives 40265318.
                    final long maxMemoryCacheSize = (long) (percent * maxMemory);
                    CacheStore strongRef;
                    // A memory class of zero, or percent 0.0, gives size 0 and a NoopCacheStore.
                    // LruCacheStore only ever gets a positive limit.
                    if (maxMemoryCacheSize > 0L) {
                        strongRef = new LruCacheStore(maxMemoryCacheSize, stats);
                    } else {
                        strongRef = new NoopCacheStore(stats, 22);
                    }

                    return new MemoryCacheHolder(strongRef, stats);
                }

                case 8: {
                    // Same first-missing-view reporting as kind 0. appHeader and
                    // bottomBarContainer are bound as they are found.
                    final Activity activity = (LegalActivity) receiver;
                    View legalContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_legal, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View legalAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);

                    if (legalAppHeader != null) {
                        AppHeaderBinding.bind(legalAppHeader);

                        id = com.dalrinia.vpn.site.R.id.bottomBarContainer;
                        View bottomBarView = androidx.viewbinding.ViewBindings.findChildViewById(legalContentLayout, id);
                        if (bottomBarView != null) {
                            InfoUtil.bind(bottomBarView);

                            id = com.dalrinia.vpn.site.R.id.btnBack;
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
                                                                        // The root of activity_legal must be a
                                                                        // ConstraintLayout.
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

                    String message = "Missing required view with ID: "
                            .concat(legalContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 9: {
                    // Same lookup chain and error reporting as kind 0, on activity_legal_menu.
                    final Activity activity = (LegalMenuActivity) receiver;
                    View linearLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_legal_menu, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View rowAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(linearLayout, id);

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
                                                            // The root of activity_legal_menu must be a
                                                            // ConstraintLayout, whatever the local name
                                                            // suggests.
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
                    // Kinds 10 and 12 build the same LicenseTextBinding from their activity's
                    // inflater.
                    return LicenseTextBinding.inflate(activity.getLayoutInflater());
                }

                case 11:
                    // The result of finishActivity is returned as it is.
                    return LifecycleScreenActivity.finishActivity((LifecycleScreenActivity) receiver);

                case 12: {
                    final Activity activity = (OssLicensesActivity) receiver;
                    return LicenseTextBinding.inflate(activity.getLayoutInflater());
                }

                // Dismisses the sheet and returns no value.
                case 13:
                    ((PaywallBottomSheet) receiver).dismissSheet();
                    return Unit.INSTANCE;

                case 14: {
                    final Activity activity = (QRScannerActivity) receiver;
                    // Closes the scanner screen without setting a result here.
                    activity.finish();
                    return Unit.INSTANCE;
                }

                case 15: {
                    // Collects the loader's classpath roots, both directories and jar archives.
                    final ClassPathScanner scanner = (ClassPathScanner) receiver;
                    final ClassLoader loader = scanner.loader;
                    final NameResolver namer = scanner.resolver;

                    // With an empty name, the loader returns one URL for each root it can see.
                    final Enumeration<URL> roots = loader.getResources("");
                    Intrinsics.checkNotNullExpressionValue(roots, "getResources(...)");
                    // Collections.list drains the enumeration into a list before iteration starts.
                    final Iterator<URL> iterator = Collections.list(roots).iterator();

                    final List<Pair> dirRoots = new ArrayList<>();
                    while (iterator.hasNext()) {
                        final URL root = iterator.next();
                        Intrinsics.checkNotNull(root);

                        Pair pair;
                        // Only file: roots become directory entries. Any other protocol is
                        // dropped.
                        if (!Intrinsics.areEqual(root.getProtocol(), "file")) {
                            pair = null;
                        } else {
                            // toURI can throw URISyntaxException. It leaves invoke through the
                            // outer catch unchanged.
                            pair = new Pair(namer, ActivityUtil.toPath(new File(root.toURI()).toString()));
                        }

                        if (pair != null) {
                            dirRoots.add(pair);
                        }
                    }

                    // Each jar on the path shows up through its own MANIFEST.MF, which is how the
                    // jar roots are found.
                    final Enumeration<URL> jarRoots = loader.getResources("META-INF/MANIFEST.MF");
                    Intrinsics.checkNotNullExpressionValue(jarRoots, "getResources(...)");

                    final Iterator<URL> iter2 = Collections.list(jarRoots).iterator();
                    final List<Pair> jarResources = new ArrayList<>();

                    while (iter2.hasNext()) {
                        final URL root = iter2.next();
                        Intrinsics.checkNotNull(root);
                        final String uriStr = root.toString();
                        Intrinsics.checkNotNullExpressionValue(uriStr, "toString(...)");

                        Pair pair;
                        // Only local jar URLs are handled. Other jar schemes are skipped.
                        if (!StringsKt.startsWith(uriStr, "jar:file:", false)) {
                            pair = null;
                        } else {
                            // "!" separates the archive URL from the entry path inside it. With no
                            // "!", the entry is skipped.
                            int lastBang = StringsKt.indexOf((CharSequence) uriStr, "!", 0, false);
                            if (lastBang != -1) {
                                // Dropping "jar:" turns "jar:file:/a/b.jar!/META-INF/MANIFEST.MF"
                                // into "file:/a/b.jar".
                                final URI inner = URI.create(uriStr.substring(4, lastBang));
                                final String path = new File(inner).toString();
                                Intrinsics.checkNotNullExpressionValue(path, "toString(...)");
                                // Each jar is opened here with its own CloseHandler and paired
                                // with ClassPathScanner.DEFAULT_PATH.
                                final ZipFileWrapper app = CommonUtils.openZip(ActivityUtil.toPath(path), namer,
                                        new CloseHandler(10));
                                pair = new Pair(app, ClassPathScanner.DEFAULT_PATH);
                            } else {
                                pair = null;
                            }
                        }

                        if (pair != null) {
                            jarResources.add(pair);
                        }
                    }

                    // Jar entries are passed first and directory entries second.
                    return CollectionsKt.plus(jarResources, dirRoots);
                }

                case 16:
                    // Converts the item set to a list through CollectionHelpers.
                    return CollectionHelpers.toList((ItemSet) receiver);

                case 17: {
                    // The observer is created with the same host whose lifecycle it watches.
                    final LifecycleHost host = (SavedStateHost) receiver;
                    host.getLifecycle().addObserver(new SavedStateObserver(host, 0));
                    return Unit.INSTANCE;
                }

                case 18:
                    // Returns the receiver itself with no cast.
                    return receiver;

                case 19: {
                    Receiver recv = (Receiver) receiver;
                    // The result of Checks.areSame on the receiver and its own value field.
                    return Checks.areSame(recv, recv.value);
                }

                case 20: {
                    // Same first-missing-view reporting as kind 0. The waveBackground lookup must
                    // succeed before the binding is built.
                    final Activity activity = (SplashActivity) receiver;
                    View splashContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_splash, null, false);
                    int id = com.dalrinia.vpn.site.R.id.ivLogo;
                    ImageView ivLogo = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(splashContentLayout, id);
                    if (ivLogo != null) {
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
                                                // The root of activity_splash must be a
                                                // ConstraintLayout.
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
                    // All six views must be found before StatisticsBinding is built.
                    final Activity activity = (StatisticsActivity) receiver;
                    View statisticsContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_statistics, null, false);
                    int id = com.dalrinia.vpn.site.R.id.appHeader;
                    View statAppHeader = androidx.viewbinding.ViewBindings.findChildViewById(statisticsContentLayout, id);

                    if (statAppHeader != null) {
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
                                            return new StatisticsBinding((ConstraintLayout) statisticsContentLayout, statBtnBack);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(statisticsContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 22: {
                    // Both the list view and the switch must be present.
                    final Activity activity = (TaskerActivity) receiver;
                    View taskerContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_tasker, null, false);
                    int id = com.dalrinia.vpn.site.R.id.listview;
                    ListView listview = (ListView) androidx.viewbinding.ViewBindings.findChildViewById(taskerContentLayout, id);
                    if (listview != null) {
                        id = com.dalrinia.vpn.site.R.id.switch_start_service;
                        SwitchCompat switchStartService =
                                (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(taskerContentLayout, id);
                        if (switchStartService != null) {
                            // The root of activity_tasker must be a LinearLayout.
                            return new TaskerBinding((LinearLayout) taskerContentLayout, switchStartService);
                        }
                    }

                    String message = "Missing required view with ID: "
                            .concat(taskerContentLayout.getResources().getResourceName(id));
                    throw new NullPointerException(message);
                }

                case 23:
                    ((TelegramPaymentBottomSheet) receiver).dismissSheet();
                    return Unit.INSTANCE;

                case 24:
                    // Returns the current count from the receiver.
                    return ((InboundCounter) receiver).count();

                case 25:
                    // Reads the status from the receiver's vpnController field.
                    return ((TunnelWatchers) receiver).vpnController.getStatus();

                case 26: {
                    final Activity activity = (UrlSchemeActivity) receiver;
                    // This kind inflates activity_logcat. Its root must be a RelativeLayout.
                    View urlSchemeContentLayout =
                            activity.getLayoutInflater().inflate(R.layout.activity_logcat, null, false);
                    int id = com.dalrinia.vpn.site.R.id.recycler_view;
                    RecyclerView recyclerView =
                            (RecyclerView) androidx.viewbinding.ViewBindings.findChildViewById(urlSchemeContentLayout, id);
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

                case 27: {
                    final CloseableHolder holder = (CloseableHolder) receiver;
                    // Close failures are swallowed by closeQuietly, so this kind returns normally.
                    Closer.closeQuietly(holder);
                    return Unit.INSTANCE;
                }

                default: {
                    // Handles every kind without its own case. The receiver must be a CleanupTask.
                    final CleanupTask task = (CleanupTask) receiver;
                    final WorkDatabase workDatabase = task.workDatabase;
                    final Context context = task.context;

                    // Clearing all notifications happens only on API 34 and above.
                    if (Build.VERSION.SDK_INT >= 34) {
                        NotificationManagerCompat.from(context).cancelAll();
                    }

                    // "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE.
                    final JobScheduler scheduler = (JobScheduler) context.getSystemService("jobscheduler");
                    final List<JobInfo> jobs = JobSchedulerUtils.getPendingJobs(context, scheduler);

                    // A null or empty job list skips the cancel loop.
                    if (jobs != null && !jobs.isEmpty()) {
                        final Iterator<JobInfo> it2 = jobs.iterator();
                        while (it2.hasNext()) {
                            final JobInfo jobInfo = it2.next();
                            // Jobs are cancelled one by one by id, using the scheduler fetched
                            // above.
                            JobSchedulerUtils.cancelJob(scheduler, jobInfo.getId());
                        }
                    }

                    // Runs the DAO's shared statement inside a database transaction
                    final WorkSpecDao dao = workDatabase.v();
                    final WorkDatabase database = dao.database;
                    // b() runs before the statement is acquired. k() runs even if execute()
                    // throws. The statement goes back to the pool last, on every path.
                    database.b();
                    final SharedStatement statementPool = dao.resetStatement;
                    final UpdateStatement statement = statementPool.acquire();
                    try {
                        database.c();
                        try {
                            statement.execute();
                            database.q();
                        } finally {
                            database.k();
                        }
                    } finally {
                        statementPool.release(statement);
                    }

                    // Runs only after notifications, pending jobs and the statement reset have
                    // been handled. An exception earlier skips it.
                    WorkCleanup.run(task.configuration, workDatabase, task.schedulers);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Also rethrows the NullPointerException from a missing view unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
