/*
 * Runs one of several small UI or cleanup actions on a single target object, chosen by the mode
 * given at construction. run casts target to the type its mode expects and acts on it, so a target
 * of the wrong type fails with ClassCastException. Every mode not listed in the switch falls to
 * the default branch, which treats target as a Future and cancels it. Most modes make one call and
 * return; mode 5 reorders a container's rows in place or asks for a rebuild, and mode 21 moves a
 * shared observer from one view model to another.
 */
package app.core;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.camera2.CameraDevice;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import com.dalrinia.vpn.handler.BypassSites;
import com.dalrinia.vpn.ui.AIChatFragment;
import com.dalrinia.vpn.ui.Asmo360IdSheet;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

public final class ActionRunnable implements Runnable {

    /**
     * Selects the branch in run; fixed at construction.
     */
    public final int mode;
    /**
     * The object the chosen action works on; its runtime type must match the cast used by that
     * mode.
     */
    public final Object target;

    public ActionRunnable(Object lambdaTarget, int mode) {
        this.mode = mode;
        this.target = lambdaTarget;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AIChatFragment aiChatFragment = (AIChatFragment) this.target;
                List messages = aiChatFragment.getMessages();
                // Guards the scroll: with no messages, size() - 1 would be -1, which is not a
                // valid position.
                if (!messages.isEmpty()) {
                    ConnectIndicatorsBinding inputHolder = aiChatFragment.getBinding();
                    // Throws NullPointerException if the fragment has no binding instead of
                    // scrolling a missing list.
                    Intrinsics.checkNotNull(inputHolder);
                    inputHolder.recycler.smoothScrollToPosition(messages.size() - 1);
                }
                return;
            }
            case 1:
                ActivityCompat.recreate((Activity) this.target);
                return;
            case 3: {
                Dialog dialog = ((Asmo360IdSheet) this.target).getDialog();
                // A dialog that is null or not a BottomSheetDialog leaves the sheet unchanged.
                BottomSheetDialog bottomSheetDialog = dialog instanceof BottomSheetDialog ? (BottomSheetDialog) dialog : null;
                if (bottomSheetDialog != null) {
                    BottomSheetBehavior behavior = bottomSheetDialog.getBehavior();
                    if (behavior != null) {
                        // With skipCollapsed set, a downward drag hides the sheet instead of
                        // leaving it at the collapsed height.
                        behavior.setSkipCollapsed(true);
                        behavior.setState(3);
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                BypassZonesActivity bypassZonesActivity = (BypassZonesActivity) this.target;
                BypassZonesBinding binding = bypassZonesActivity.binding;
                if (binding == null) {
                    // An unset lateinit binding throws UninitializedPropertyAccessException here;
                    // the throw null after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                LinearLayout linearLayout = binding.zonesContainer;
                // Snapshots the current children in index order, because the container may be
                // emptied and refilled below.
                IntRange childRange = kotlin.ranges.RangesKt.until(0, linearLayout.getChildCount());
                ArrayList children = new ArrayList(CollectionsKt.collectionSizeOrDefault(childRange, 10));
                IntIterator it = childRange.iterator();
                while (it.hasNext()) {
                    children.add(linearLayout.getChildAt(it.nextInt()));
                }
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(children, 10));
                // Maps each child's String tag to that child; a missing or non-String tag goes
                // under the null key, and when two children share a tag the later one wins.
                // Capacity never drops below 16.
                LinkedHashMap viewsByDomain = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    View next = (View) iterator.next();
                    Object tag = next.getTag();
                    viewsByDomain.put(tag instanceof String ? (String) tag : null, next);
                }
                BypassSites bypassSites = BypassSites.INSTANCE;
                // The wanted order of domains; each is looked up in the tag map, giving null for a
                // domain with no matching row.
                Iterable domainOrder = bypassSites.domainOrder(bypassZonesActivity.getPrimaryOrder(), bypassZonesActivity.getSecondaryOrder());
                ArrayList orderedViews = new ArrayList(CollectionsKt.collectionSizeOrDefault(domainOrder, 10));
                for (Object domain : domainOrder) {
                    orderedViews.add((View) viewsByDomain.get((String) domain));
                }
                // A domain without a row means the existing views cannot simply be reordered, so
                // the rows are rebuilt from scratch.
                if (!orderedViews.isEmpty()) {
                    Iterator orderedIterator = orderedViews.iterator();
                    while (orderedIterator.hasNext()) {
                        if ((View) orderedIterator.next() == null) {
                            bypassZonesActivity.rebuildRows();
                            return;
                        }
                    }
                }
                // A count mismatch also forces a rebuild, e.g. three domains against four
                // children, or children tagged a, a, b giving a map of two views, because
                // reordering would drop or duplicate views.
                if (orderedViews.size() != linearLayout.getChildCount()) {
                    bypassZonesActivity.rebuildRows();
                    return;
                }
                IntRange currentRange = kotlin.ranges.RangesKt.until(0, linearLayout.getChildCount());
                ArrayList currentViews = new ArrayList(CollectionsKt.collectionSizeOrDefault(currentRange, 10));
                IntIterator it2 = currentRange.iterator();
                while (it2.hasNext()) {
                    currentViews.add(linearLayout.getChildAt(it2.nextInt()));
                }
                // Already in the wanted order: return without touching the layout, so no
                // transition or relayout happens.
                if (currentViews.equals(orderedViews)) {
                    return;
                }
                // Animates the moves over 250 ms only once the container has been laid out, since
                // before that there are no earlier bounds to move from.
                if (linearLayout.isLaidOut()) {
                    TransitionManager.beginDelayedTransition(linearLayout, new ChangeBounds().setDuration(250L));
                }
                // All children are removed before re-adding, so each view has no parent when it is
                // added back in its new position.
                linearLayout.removeAllViews();
                Iterator it3 = orderedViews.iterator();
                while (it3.hasNext()) {
                    linearLayout.addView((View) it3.next());
                }
                return;
            }
            case 8:
                ((CameraDevice) this.target).close();
                return;
            case 10:
                // Cancels the scope and all its child jobs without a cause.
                CoroutineScopeKt.cancel((CoroutineScope) this.target, null);
                return;
            case 21: {
                MainViewModel mainViewModel = (MainViewModel) this.target;
                try {
                    // AutoSetupState keeps one view model and one shared observer; detaching from
                    // the previous model first stops the observer from also receiving that model's
                    // updates.
                    MainViewModel previous = AutoSetupState.viewModel;
                    if (previous != null) {
                        previous.getConnectionState().removeObserver(AutoSetupState.observer);
                        previous.getVpnActive().removeObserver(AutoSetupState.observer);
                        previous.getFailoverActive().removeObserver(AutoSetupState.observer);
                    }
                    AutoSetupState.viewModel = mainViewModel;
                    mainViewModel.getConnectionState().observeForever(AutoSetupState.observer);
                    mainViewModel.getVpnActive().observeForever(AutoSetupState.observer);
                    mainViewModel.getFailoverActive().observeForever(AutoSetupState.observer);
                } catch (Throwable th) {
                    // Any failure while swapping observers is wrapped and discarded, so run does
                    // not throw from this branch.
                    ResultKt.createFailure(th);
                }
                // Runs even after a failure, refreshing against whichever view model is now
                // stored.
                AutoSetupState.refresh();
                return;
            }
            case 22: {
                ConnectButtonView connectButtonView = (ConnectButtonView) this.target;
                connectButtonView.clearRelayLabel();
                return;
            }
            case 24: {
                Ref.ObjectRef valueRef = (Ref.ObjectRef) this.target;
                // Throws if the captured reference itself is null.
                Intrinsics.checkNotNullParameter(valueRef, "$seekCancelLambda");
                // The lambda is read when run executes, not when this Runnable was built, so the
                // value stored last in the reference is the one invoked; null means nothing to do.
                Function0 clickAction = (Function0) valueRef.element;
                if (clickAction != null) {
                    clickAction.invoke();
                    return;
                }
                return;
            }
            default:
                ((Future) this.target).cancel(true);
                return;
        }
    }
}
