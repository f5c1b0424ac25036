/*
 * Drives the statistics screen: it binds the layout's views into a StatisticsBinding, then fills
 * per-config usage cards, totals, a 30-day traffic chart and a limits upsell section.
 * onViewCreated observes two LiveData values of the shared MainViewModel; each change calls
 * updateStats. updateStats merges subscription state, detailed status, cached limits and the view
 * model's config-owner map into entries and totals, and hands them to showStatistics, which
 * toggles sections and inflates one card per entry through addConfigCard. onResume starts a token
 * task, and starts a loader coroutine until dataLoaded is set. onDestroyView cancels both jobs and
 * clears binding, so every method that touches views returns early while binding is null.
 */
package com.dalrinia.vpn.ui;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelLazy;
import androidx.viewbinding.ViewBindings;
import app.core.LiveDataObserver;
import app.core.StatisticsLoader;
import app.core.StatsClickListener;
import app.core.StatsEntry;
import app.core.ViewModelProducer;
import app.core.VpnSuspendTask;
import core.StatisticsBinding;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.StatsCache;
import com.dalrinia.vpn.handler.TrafficMonth;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse;
import com.dalrinia.vpn.subscription.DailyTrafficDay;
import com.dalrinia.vpn.subscription.DetailedStatusResponse;
import com.dalrinia.vpn.subscription.SecureAuthStore;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.subscription.SubscriptionState;
import com.dalrinia.vpn.subscription.UsageStatsResponse;
import com.dalrinia.vpn.ui.stats.TrafficMonthChart;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.time.LocalDate;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Statistics screen: per-config usage cards, totals, 30-day traffic chart and upsell section. */
public final class StatisticsFragment extends Fragment {

    /**
     * Per the androidx ViewModelLazy constructor order, the three producers supply the store, the
     * factory and the creation extras, in that order, and differ only by their int argument;
     * getViewModel resolves the instance on first use.
     */
    public final ViewModelLazy viewModelDelegate = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(MainViewModel.class),
            new ViewModelProducer(this, 0), new ViewModelProducer(this, 2), new ViewModelProducer(this, 1));
    /**
     * Loader coroutine started in onResume; it is cancelled before each relaunch and in
     * onDestroyView, so at most one runs per fragment.
     */
    public Job chartJob;
    /**
     * Token coroutine started on each resume that finds a token; it is cancelled and replaced the
     * same way as chartJob.
     */
    public Job tokenJob;
    /**
     * Once true, onResume no longer relaunches the loader; setDataLoaded is the static way to set
     * it, and onDestroyView resets it so a recreated view loads again.
     */
    public boolean dataLoaded = false;
    /**
     * Non-null only from a successful onCreateView until onDestroyView; callers from coroutines
     * and listeners must tolerate null.
     */
    public StatisticsBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Holds the id of the lookup in progress, so after a break it still names the view that
        // was missing.
        int id;
        // Every required child must exist; the first missing one is reported after this block.
        bind:
        {
            // Card title, page title, section titles and the free-section texts are only checked
            // for presence; they are not stored in the binding.
            id = R.id.btnUpsellTelegram;
            MaterialButton btnUpsellTelegram = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (btnUpsellTelegram == null) break bind;
            id = R.id.btnUpsellWebsite;
            MaterialButton btnUpsellWebsite = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (btnUpsellWebsite == null) break bind;
            id = R.id.cardTitle;
            if ((MaterialCardView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.chart30d;
            TrafficMonthChart chart30d = (TrafficMonthChart) ViewBindings.findChildViewById(view, id);
            if (chart30d == null) break bind;
            id = R.id.containerConfigCards;
            LinearLayout containerConfigCards = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (containerConfigCards == null) break bind;
            id = R.id.progressLoading;
            ProgressBar progressLoading = (ProgressBar) ViewBindings.findChildViewById(view, id);
            if (progressLoading == null) break bind;
            id = R.id.section30d;
            LinearLayout section30d = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (section30d == null) break bind;
            id = R.id.sectionFree;
            LinearLayout sectionFree = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionFree == null) break bind;
            id = R.id.sectionTotal;
            LinearLayout sectionTotal = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionTotal == null) break bind;
            id = R.id.sectionUpsell;
            LinearLayout sectionUpsell = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionUpsell == null) break bind;
            id = R.id.tv30dAvg;
            TextView tv30dAvg = (TextView) ViewBindings.findChildViewById(view, id);
            if (tv30dAvg == null) break bind;
            id = R.id.tv30dSum;
            TextView tv30dSum = (TextView) ViewBindings.findChildViewById(view, id);
            if (tv30dSum == null) break bind;
            id = R.id.tvDailyTrafficInfo;
            TextView tvDailyTrafficInfo = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvDailyTrafficInfo == null) break bind;
            id = R.id.tvFreeSectionTitle;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvFreeTodayTime;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvFreeTodayTraffic;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvFreeTotalTime;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvFreeTotalTraffic;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvFreeUsername;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvLastUpdated;
            TextView tvLastUpdated = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvLastUpdated == null) break bind;
            id = R.id.tvNoData;
            TextView tvNoData = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvNoData == null) break bind;
            id = R.id.tvPageTitle;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvTotalSectionTitle;
            if ((TextView) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = R.id.tvTotalTime;
            TextView tvTotalTime = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvTotalTime == null) break bind;
            id = R.id.tvTotalTodayTime;
            TextView tvTotalTodayTime = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvTotalTodayTime == null) break bind;
            id = R.id.tvTotalTodayTraffic;
            TextView tvTotalTodayTraffic = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvTotalTodayTraffic == null) break bind;
            id = R.id.tvTotalTraffic;
            TextView tvTotalTraffic = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvTotalTraffic == null) break bind;
            // Assumes the layout root is a ScrollView; any other root type makes this cast throw
            // ClassCastException.
            ScrollView root = (ScrollView) view;
            // Argument order must match the StatisticsBinding constructor; later code reads
            // rootView, section30d and the other fields through it.
            binding = new StatisticsBinding(root, btnUpsellTelegram, btnUpsellWebsite, chart30d,
                    containerConfigCards, progressLoading, section30d, sectionFree, sectionTotal,
                    sectionUpsell, tv30dAvg, tv30dSum, tvDailyTrafficInfo, tvLastUpdated, tvNoData,
                    tvTotalTime, tvTotalTodayTime, tvTotalTodayTraffic, tvTotalTraffic);
            return root;
        }
        // Reached only through a break, so id is the first missing view's id, and getResourceName
        // gives its full resource name for the message.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both jobs are cancelled so their coroutines stop before they can touch views of the
        // destroyed layout.
        if (chartJob != null) {
            chartJob.cancel(null);
        }
        chartJob = null;
        if (tokenJob != null) {
            tokenJob.cancel(null);
        }
        tokenJob = null;
        // Reset so the next onResume on a new view starts the loader again; nulling binding makes
        // the UI methods no-ops.
        dataLoaded = false;
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getContext();
        // The context is null when the fragment is detached; the expiry check is then skipped for
        // this resume.
        if (ctx != null) {
            SubscriptionManager.Companion.getInstance(ctx).checkAndRefreshIfExpired();
        }
        String token = SecureAuthStore.INSTANCE.getToken();
        // The token task runs only when a token is stored; any earlier token job is cancelled
        // first, so repeated resumes do not stack tasks.
        if (token != null) {
            if (tokenJob != null) {
                tokenJob.cancel(null);
            }
            LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this.getViewLifecycleOwner());
            // Launched in the view lifecycle scope with the token and this fragment; the int
            // argument 3 is passed through unchanged.
            tokenJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnSuspendTask(token, this, null, 3));
        }

        // The token task above runs on every resume, but the loader runs only until dataLoaded
        // becomes true.
        if (dataLoaded) return;
        if (chartJob != null) {
            chartJob.cancel(null);
        }
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this.getViewLifecycleOwner());
        // Reads the registry's dispatcher; the value itself is not used.
        CoroutineDispatcher registryDispatcher = Dispatchers.getIO();
        // The loader coroutine runs on the IO dispatcher inside the view lifecycle scope; the
        // lambda ignores the scope and passes its continuation to StatisticsLoader.load.
        chartJob = BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> new StatisticsLoader(this).load(c));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers ignore the emitted value and call updateStats, which reads the current
        // values from the view model itself; the view lifecycle owner stops them at onDestroyView.
        LiveData liveData = getViewModel().detailedStatusLive;
        LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        Function1<Object, Object> adapter = v -> { updateStats(); return Unit.INSTANCE; };
        liveData.observe(lifecycleOwner, new LiveDataObserver(adapter, 3));
        LiveData liveData2 = getViewModel().usageStats;
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        Function1<Object, Object> adapter2 = v -> { updateStats(); return Unit.INSTANCE; };
        liveData2.observe(viewLifecycleOwner, new LiveDataObserver(adapter2, 3));
        // Each button gets a StatsClickListener holding this fragment; the int argument selects
        // the listener's case.
        MaterialButton materialButton = binding.btnUpsellTelegram;
        materialButton.setOnClickListener(new StatsClickListener(this, 2));
        MaterialButton materialButton2 = binding.btnUpsellWebsite;
        materialButton2.setOnClickListener(new StatsClickListener(this, 3));
        // Fills the screen immediately from current view model values or the cache, before any
        // observer fires.
        updateStats();
        // A cached daily list draws the chart at once; with no cache, section30d keeps the
        // visibility it has in the layout until bindMonthStats runs.
        List<DailyTrafficDay> dailyCache = StatsCache.INSTANCE.loadDaily();
        if (dailyCache != null) {
            bindMonthStats(binding, TrafficMonth.INSTANCE.days(dailyCache));
        }
        // The root and the 30-day section get their own listener cases, 0 and 1.
        binding.rootView.setOnClickListener(new StatsClickListener(this, 0));
        binding.section30d.setOnClickListener(new StatsClickListener(this, 1));
    }

    public final MainViewModel getViewModel() {
        return (MainViewModel) viewModelDelegate.getValue();
    }

    public static final void showName(String str) {
        formatName(str);
    }

    public static final MainViewModel getViewModelOf(StatisticsFragment statisticsFragment) {
        return statisticsFragment.getViewModel();
    }

    public static final void setDataLoaded(StatisticsFragment statisticsFragment, boolean z) {
        statisticsFragment.dataLoaded = z;
    }

    /**
     * True only when a context is attached, the current subscription state is Active and that
     * state reports no limits; a null or non-active state gives false.
     */
    public final boolean hasUnlimitedAccess() {
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        SubscriptionManager mgr = SubscriptionManager.Companion.getInstance(ctx);
        SubscriptionState state = (SubscriptionState) mgr.getSubscriptionState().getValue();
        return (state instanceof SubscriptionState.Active) && !((SubscriptionState.Active) state).getHasLimits();
    }

    /**
     * Writes the 30-day sum and average, sets the chart's data and labels directly, requests a
     * redraw, and then builds the chart's content description.
     */
    public final void bindMonthStats(StatisticsBinding binding, List<TrafficMonth.Day> days) {
        TrafficMonth monthMath = TrafficMonth.INSTANCE;
        binding.tv30dSum.setText(monthMath.formatBytes(monthMath.sum(days)));
        binding.tv30dAvg.setText(monthMath.formatBytes(monthMath.average(days)));
        TrafficMonthChart chart = binding.chart30d;
        String string = getString(R.string.statistics_30d_today);
        String string2 = getString(R.string.statistics_30d_empty);
        String string3 = getString(R.string.statistics_30d_empty_sub);
        chart.days = days;
        chart.totalText = string;
        chart.emptyTitle = string2;
        chart.emptyMessage = string3;
        // A selection beyond the new list is dropped; for example, selectedIndex 29 with a new
        // list of 10 days becomes -1, meaning no selection.
        if (chart.selectedIndex >= days.size()) {
            chart.selectedIndex = -1;
        }
        chart.invalidate();

        // The first configured locale formats the max-day date; when none is reported, the default
        // locale is used.
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String totalSumText = getString(R.string.statistics_30d_title) + ": " + monthMath.formatBytes(monthMath.sum(days));
        String todayLabel = getString(R.string.statistics_30d_today);
        // The last day of the list counts as today; an empty list reports 0 bytes for today.
        TrafficMonth.Day today = (TrafficMonth.Day) CollectionsKt.lastOrNull(days);
        String todayTrafficText = todayLabel + " " + monthMath.formatBytes(today != null ? today.getBytes() : 0L);
        List descriptionParts = CollectionsKt.arrayListOf(totalSumText, todayTrafficText);

        // The max-day part is added only when both the day and its date are non-null; otherwise
        // the description has just the total and today parts.
        TrafficMonth.Day maxDay = monthMath.maxDay(days);
        if (maxDay != null) {
            LocalDate date = maxDay.getDate();
            if (date != null) {
                String maxLabel = getString(R.string.statistics_30d_a11y_max, monthMath.shortDate(date, locale), monthMath.formatBytes(maxDay.getBytes()));
                descriptionParts.add(maxLabel);
            }
        }
        // Parts are joined with ", " and no limit, giving "<title>: <sum>, <today> <bytes>" plus
        // the max-day text when present.
        chart.setContentDescription(CollectionsKt.joinToString(descriptionParts, ", ", "", "", -1, "...", null));
        // Only this method makes the 30-day section visible, so the section appears once daily
        // data is available.
        binding.section30d.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the usage section from the view model, the stats cache and the subscription
     * manager, then passes the figures to showStatistics.
     */
    public final void updateStats() {
        UsageStatsResponse uiStats;
        if (binding == null) return;
        // Live usage is preferred and the cached copy is the fallback; the result only supplies
        // the last-updated text.
        UsageStatsResponse liveUiStats = (UsageStatsResponse) getViewModel().usageStats.getValue();
        if (liveUiStats != null) {
            uiStats = liveUiStats;
        } else {
            uiStats = StatsCache.INSTANCE.loadUsage();
        }
        Context ctx = getContext();
        // Without a context neither the subscription manager nor the cards can be used, so nothing
        // is updated.
        if (ctx == null) return;

        StatsCache.Limits cacheLimits = StatsCache.INSTANCE.loadLimits();
        SubscriptionManager subMgr = SubscriptionManager.Companion.getInstance(ctx);
        String subKey = subMgr.getDisplayEmail();
        if (subKey != null) {
            StringsKt.replace(subKey, "@accounts.example", "", false);
        }

        DetailedStatusResponse detailed = (DetailedStatusResponse) getViewModel().detailedStatusLive.getValue();
        SubscriptionState currentState = (SubscriptionState) subMgr.getSubscriptionState().getValue();

        // hasLimits is chosen in order: unlimited access forces false, then detailed status, then
        // cached limits, then, for an Active state only, the state's own flag; for example, an
        // Active state reporting limits with no detailed status and a cache reporting none gives
        // false.
        boolean hasLimits;
        if (currentState instanceof SubscriptionState.Active) {
            if (detailed == null || detailed.getSubscriptionDisplayName() == null) {
                String subName = ((SubscriptionState.Active) currentState).getSubscriptionName();
                if (subName != null) {
                    formatName(subName);
                }
            }

            if (!hasUnlimitedAccess()) {
                if (detailed != null) {
                    hasLimits = detailed.getHasLimits();
                } else if (cacheLimits != null) {
                    hasLimits = cacheLimits.getHasLimits();
                } else {
                    hasLimits = ((SubscriptionState.Active) currentState).getHasLimits();
                }
            } else {
                // With unlimited access, any stored limit-exhausted marker is cleared at the same
                // time as the limits flag.
                MmkvManager.INSTANCE.clearLimitExhaustedCache();
                hasLimits = false;
            }
        } else {
            if (detailed != null) {
                detailed.getSubscriptionDisplayName();
            }

            if (hasUnlimitedAccess()) {
                MmkvManager.INSTANCE.clearLimitExhaustedCache();
                hasLimits = false;
            } else if (detailed != null) {
                hasLimits = detailed.getHasLimits();
            } else if (cacheLimits != null) {
                hasLimits = cacheLimits.getHasLimits();
            } else {
                // A non-active state with neither detailed status nor cached limits is treated as
                // unlimited.
                hasLimits = false;
            }
        }

        List<StatsEntry> configEntries = new ArrayList<>();
        boolean hasAnyStats = false;
        int totalTimeAll = 0;
        int totalTodayTimeAll = 0;
        long totalBytesAll = 0;
        long todayBytesAll = 0;

        // Any entry sets hasAnyStats, so an empty configOwnerCache leaves it false and
        // showStatistics stops after hiding the spinner.
        Iterator<?> entryIterator = getViewModel().configOwnerCache.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryIterator.next();
            String configUuid = (String) entry.getKey();
            ConfigOwnerSubscriptionResponse owner = (ConfigOwnerSubscriptionResponse) entry.getValue();

            // A null type name becomes "Unknown", which addConfigCard treats as no name and
            // replaces with the shortened key.
            String typeName = owner.getTypeName() == null ? "Unknown" : owner.getTypeName();
            hasAnyStats = true;

            // Case-insensitive prefix match: "FREE_TRIAL" and "free" both count as free.
            boolean isFree = StringsKt.startsWith(typeName, "free", true);
            
            // Second counts are summed as int, while byte counts below use long.
            totalTimeAll += owner.getTotalTimeSeconds();
            totalTodayTimeAll += owner.getTodayTimeSeconds();
            
            // Volumes arrive as text; text that does not parse as a whole number, such as "12.5",
            // adds 0.
            Long parsedVolume = StringsKt.toLongOrNull(owner.getTotalVolumeBytes());
            totalBytesAll += parsedVolume != null ? parsedVolume.longValue() : 0L;
            
            Long parsedTodayVolume = StringsKt.toLongOrNull(owner.getTodayVolumeBytes());
            todayBytesAll += parsedTodayVolume != null ? parsedTodayVolume.longValue() : 0L;

            // The owner label is the email, else "User #" plus the user id, else null, in which
            // case the card hides its owner row.
            String ownerLabel = owner.getOwnerEmail();
            if (ownerLabel == null) {
                String ownerId = owner.getOwnerUserId();
                if (ownerId != null) {
                    ownerLabel = "User #" + ownerId;
                } else {
                    ownerLabel = null;
                }
            }

            // Each entry carries its own volumes, parsed the same way as the totals, so a card and
            // the totals agree.
            configEntries.add(new StatsEntry(configUuid, typeName, ownerLabel, owner.getTotalTimeSeconds(), owner.getTodayTimeSeconds(), StringsKt.toLongOrNull(owner.getTotalVolumeBytes()) != null ? StringsKt.toLongOrNull(owner.getTotalVolumeBytes()).longValue() : 0L, StringsKt.toLongOrNull(owner.getTodayVolumeBytes()) != null ? StringsKt.toLongOrNull(owner.getTodayVolumeBytes()).longValue() : 0L, isFree));
        }

        // The daily limit comes from the detailed status limits when present, else from cached
        // limits, else it stays null.
        Integer dailyLimitMb = null;
        DetailedStatusResponse currentDetailed = (DetailedStatusResponse) getViewModel().detailedStatusLive.getValue();
        if (currentDetailed != null && currentDetailed.getLimits() != null) {
            dailyLimitMb = currentDetailed.getLimits().getDailyDataMb();
        } else if (cacheLimits != null) {
            dailyLimitMb = cacheLimits.getDailyLimitMb();
        }

        // ownersFetched is always false here; the last-updated text is null when neither live nor
        // cached usage exists.
        showStatistics(hasAnyStats, false, configEntries, totalTimeAll, totalTodayTimeAll, totalBytesAll,
                todayBytesAll, uiStats != null ? uiStats.getLastUpdatedFormatted() : null, hasLimits, dailyLimitMb);
    }

    /** Shows the spinner while the loader runs. */
    public final void showLoading() {
        if (binding == null) return;
        binding.progressLoading.setVisibility(View.VISIBLE);
    }

    /** A failed load hides the spinner and shows the no-data text. */
    public final void showLoadError() {
        if (binding == null) return;
        binding.progressLoading.setVisibility(View.GONE);
        binding.tvNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the usage section from gathered figures (from updateStats or the loader). Nothing is
     * done while no view is bound. ownersFetched only tells that a fresh owner lookup answered.
     */
    public final void showStatistics(boolean hasAnyStats, boolean ownersFetched, List<StatsEntry> configEntries,
            int totalTimeAll, int totalTodayTimeAll, long totalBytesAll, long todayBytesAll, String lastUpdated,
            boolean hasLimits, Integer dailyLimitMb) {
        if (binding == null) return;
        // The loading spinner and free section are hidden on
        // every call. With no owner entries the method returns here and leaves the other sections
        // as they were.
        binding.progressLoading.setVisibility(View.GONE);
        binding.sectionFree.setVisibility(View.GONE);
        if (!hasAnyStats) {
            return;
        }

        binding.tvNoData.setVisibility(View.GONE);

        // Cards are removed before they are re-added, so repeated calls do not duplicate them.
        if (!configEntries.isEmpty()) {
            binding.containerConfigCards.setVisibility(View.VISIBLE);
            binding.containerConfigCards.removeAllViews();
            
            Iterator<StatsEntry> entryListIterator = configEntries.iterator();
            while (entryListIterator.hasNext()) {
                StatsEntry entry = entryListIterator.next();
                // Underscores become spaces and the key is cut to 20 characters; the result is
                // only the fallback card name.
                String shortKey = StringsKt.take(StringsKt.replace(entry.key, "_", " ", false), 20);
                addConfigCard(binding.containerConfigCards, shortKey, entry.typeName, entry.owner, entry.totalSeconds, entry.todaySeconds, entry.totalBytes, entry.todayBytes, entry.free);
            }
        } else {
            binding.containerConfigCards.setVisibility(View.GONE);
        }

        // Totals show only for two or more entries, because a single card already shows the same
        // figures.
        if (configEntries.size() > 1) {
            binding.sectionTotal.setVisibility(View.VISIBLE);
            binding.tvTotalTime.setText(formatDuration(totalTimeAll));
            binding.tvTotalTodayTime.setText(formatDuration(totalTodayTimeAll));
            binding.tvTotalTraffic.setText(formatBytes(totalBytesAll));
            binding.tvTotalTodayTraffic.setText(formatBytes(todayBytesAll));
        } else {
            binding.sectionTotal.setVisibility(View.GONE);
        }

        // A null or empty timestamp hides the row instead of showing an empty label.
        if (lastUpdated != null && lastUpdated.length() != 0) {
            binding.tvLastUpdated.setText(getString(R.string.stats_last_updated, lastUpdated));
            binding.tvLastUpdated.setVisibility(View.VISIBLE);
        } else {
            binding.tvLastUpdated.setVisibility(View.GONE);
        }

        if (hasLimits) {
            binding.sectionUpsell.setVisibility(View.VISIBLE);
            // Limits of 1024 MB and above show in GB with one decimal, the rest in MB: 2048 gives
            // "2.0 GB", 1536 gives "1.5 GB", 500 gives "500 MB". A null or zero limit hides the
            // line while the upsell stays visible.
            if (dailyLimitMb != null && dailyLimitMb.intValue() > 0) {
                // String.format without a locale uses the default locale, so the decimal separator
                // follows the device settings.
                String limitText = dailyLimitMb.intValue() >= 1024 
                    ? String.format("%.1f GB", new Object[]{ dailyLimitMb.intValue() / 1024.0 })
                    : (dailyLimitMb + " MB");
                binding.tvDailyTrafficInfo.setText(getString(R.string.stats_daily_traffic_info, limitText));
                binding.tvDailyTrafficInfo.setVisibility(View.VISIBLE);
            } else {
                binding.tvDailyTrafficInfo.setVisibility(View.GONE);
            }
        } else {
            binding.sectionUpsell.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one item_config_stats row, fills it from the given figures and appends it to the
     * container; with no context no card is added.
     */
    public final void addConfigCard(LinearLayout container, String name, String typeName, String owner, int totalSec, int todaySec, long totalBytes, long todayBytes, boolean isFree) {
        Context ctx = getContext();
        if (ctx == null) return;
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_config_stats, container, false);
        View viewColorIndicator = view.findViewById(R.id.viewColorIndicator);
        TextView tvConfigName = view.findViewById(R.id.tvConfigName);
        TextView tvStatus = view.findViewById(R.id.tvStatus);
        TextView tvSubscriptionType = view.findViewById(R.id.tvSubscriptionType);
        TextView tvOwnerInfo = view.findViewById(R.id.tvOwnerInfo);
        TextView tvTotalTime = view.findViewById(R.id.tvTotalTime);
        TextView tvTodayTime = view.findViewById(R.id.tvTodayTime);
        TextView tvTotalTraffic = view.findViewById(R.id.tvTotalTraffic);
        TextView tvTodayTraffic = view.findViewById(R.id.tvTodayTraffic);

        // Free configs use the connected color and all others the accent color; the same flag also
        // picks the badge text and background.
        int color = isFree ? ctx.getColor(R.color.colorConnected) : ctx.getColor(R.color.asmo_accent);
        
        Drawable background = viewColorIndicator.getBackground();
        // The indicator is tinted only when its background is a GradientDrawable; any other
        // background keeps its own color.
        GradientDrawable gradientDrawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
        if (gradientDrawable != null) {
            gradientDrawable.setColor(color);
        }

        // An empty type name or "Unknown" falls back to the shortened key as the title.
        String displayName = (typeName.length() > 0 && !typeName.equals("Unknown")) 
            ? formatName(typeName) : name;
        tvConfigName.setText(displayName);

        tvStatus.setText(isFree ? "FREE" : "ACTIVE");
        tvStatus.setBackgroundResource(isFree ? R.drawable.bg_badge_active : R.drawable.bg_badge_premium);

        // The subtitle shows the formatted type name even when it is "Unknown".
        tvSubscriptionType.setText(formatName(typeName));

        if (owner != null && owner.length() != 0) {
            tvOwnerInfo.setText(owner);
            tvOwnerInfo.setVisibility(View.VISIBLE);
        } else {
            tvOwnerInfo.setVisibility(View.GONE);
        }

        tvTotalTime.setText(formatDuration(totalSec));
        tvTodayTime.setText(formatDuration(todaySec));
        tvTotalTraffic.setText(formatBytes(totalBytes));
        tvTodayTraffic.setText(formatBytes(todayBytes));

        container.addView(view);
    }

    /**
     * Turns underscores into spaces, splits on single spaces and upper-cases the first character
     * of each word: "premium_plus" gives "Premium Plus"; a doubled space leaves an empty word, so
     * the double space survives.
     */
    public static String formatName(String input) {
        List<String> words = StringsKt.split(StringsKt.replace(input, "_", " ", false), new String[]{" "}, false, 0);
        Function1<String, CharSequence> capitalizer = w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1);
        String separator = " ";
        return CollectionsKt.joinToString(words, separator, "", "", -1, "...", capitalizer);
    }

    /**
     * Whole days, hours and minutes, with leftover seconds dropped: 90061 gives "1d 1h 1m", 3599
     * gives "59m", and anything under 60 gives "0m".
     */
    public static String formatDuration(int seconds) {
        int days = seconds / 86400;
        int hours = (seconds % 86400) / 3600;
        // Taking seconds % 3600 already discards the whole days and hours, so it gives the minutes
        // directly.
        int minutes = (seconds % 3600) / 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Uses binary units with two decimals in the default locale: 1536 gives "1.50 KB", 1048576
     * gives "1.00 MB", and 1023 gives "1023 B".
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1073741824L) return String.format("%.2f GB", new Object[]{ bytes / 1.073741824E9 });
        if (bytes >= 1048576L) return String.format("%.2f MB", new Object[]{ bytes / 1.048576E6 });
        if (bytes >= 1024L) return String.format("%.2f KB", new Object[]{ bytes / 1024.0d });
        return bytes + " B";
    }

    /** Returns the non-blank part after "/subscription/" in the URL path, or null. */
    public static final String parseSubscriptionId(StatisticsFragment statisticsFragment, String str) {
        try {
            // Only the path is examined, so the host, query and fragment do not matter; any
            // exception while parsing yields null.
            String path = new URI(str).getPath();
            
            boolean startsWith = StringsKt.startsWith(path, "/subscription/", false);
            String subscriptionId = null;
            if (startsWith) {
                // Everything after the prefix is kept, so "/subscription/abc/def" gives "abc/def",
                // while a blank remainder such as "/subscription/" gives null.
                String substringAfter = StringsKt.substringAfter(path, "/subscription/", path);
                if (!StringsKt.isBlank(substringAfter)) {
                    subscriptionId = substringAfter;
                }
            }
            return subscriptionId;
        } catch (Exception ignored) {
            return null;
        }
    }
}
