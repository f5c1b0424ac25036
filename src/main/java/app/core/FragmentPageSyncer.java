/*
 * Keeps the fragments behind a ViewPager2 in step with the current page. The fragment at the
 * pager's current position is raised to RESUMED with its menu shown, and every other added
 * fragment is capped at STARTED with its menu hidden. lastItemId remembers which position was last
 * made primary, so repeat calls can be skipped. viewPager must be set before
 * updateFragmentVisibility runs. After the transaction commits, one queued list per lifecycle
 * change goes to PinnedDns.dispatchAll in reverse order.
 */
package app.core;

import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FragmentPageSyncer {
    public AdapterHolder adapterHolder;
    public final OnboardingAdapter adapter;
    public SyncCallback callback;
    public long lastItemId;
    public PendingUpdate pendingUpdate;
    public ViewPager2 viewPager;

    public FragmentPageSyncer(OnboardingAdapter onboardingAdapter) {
        this.adapter = onboardingAdapter;
        // -1 matches no pager position, so the first call is never skipped as a repeat.
        this.lastItemId = -1L;
    }

    /**
     * Throws IllegalStateException unless the RecyclerView sits directly inside a ViewPager2.
     */
    public static ViewPager2 findViewPager(RecyclerView recyclerView) {
        ViewParent parent = recyclerView.getParent();
        if (parent instanceof ViewPager2) {
            return (ViewPager2) parent;
        }
        throw new IllegalStateException("Expected ViewPager2 instance. Got: " + parent);
    }

    public final void updateFragmentVisibility(boolean forceUpdate) {
        OnboardingAdapter adapter = this.adapter;
        int itemCount = adapter.itemCount;
        FragmentManager fragmentManager = adapter.fragmentManager;
        Fragment primaryFragment = null;
        // Bails out while the FragmentManager has saved state (committing then would throw), while
        // the pager is not idle (scroll state 0), or when there are no fragments or no items.
        if (fragmentManager.isStateSaved() || this.viewPager.getScrollState() != 0 || adapter.fragments.size() == 0 || itemCount == 0) {
            return;
        }
        int currentItem = this.viewPager.getCurrentItem();
        if (currentItem >= itemCount) {
            return;
        }
        // The pager position itself is the key into the fragment cache; for example, position 2
        // looks up key 2L.
        long currentId = currentItem;
        // With position 2 and lastItemId already 2, nothing happens unless forceUpdate asks for a
        // refresh.
        if (currentId == this.lastItemId && !forceUpdate) {
            return;
        }
        StateSetCache stateSetCache = adapter.fragments;
        Fragment currentFragment = (Fragment) stateSetCache.get(currentId);
        // If the page's fragment is missing or not yet added, lastItemId stays unchanged, so a
        // later call tries again.
        if (currentFragment != null && currentFragment.isAdded()) {
            this.lastItemId = currentId;
            // getClass() here only forces a NullPointerException if the manager is null.
            fragmentManager.getClass();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < stateSetCache.size(); i++) {
                long itemId = stateSetCache.keyAt(i);
                Fragment fragment = (Fragment) stateSetCache.valueAt(i);
                if (fragment.isAdded()) {
                    if (itemId != this.lastItemId) {
                        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                        adapter.eventDispatcher.getClass();
                        // throws if any callback is registered
                        Iterator iterator = ((CopyOnWriteArrayList) adapter.eventDispatcher.callbacks).iterator();
                        if (iterator.hasNext()) {
                            throw IteratorErrors.unexpectedElement(iterator);
                        }
                        arrayList.add(new ArrayList());
                    } else {
                        primaryFragment = fragment;
                    }
                    fragment.setMenuVisibility(itemId == this.lastItemId);
                }
            }
            if (primaryFragment != null) {
                transaction.setMaxLifecycle(primaryFragment, Lifecycle.State.RESUMED);
                adapter.eventDispatcher.getClass();
                Iterator iterator = ((CopyOnWriteArrayList) adapter.eventDispatcher.callbacks).iterator();
                if (iterator.hasNext()) {
                    throw IteratorErrors.unexpectedElement(iterator);
                }
                arrayList.add(new ArrayList());
            }
            // Skips the commit and the dispatch when no setMaxLifecycle call was recorded.
            if (transaction.isEmpty()) {
                return;
            }
            // commitNow applies the lifecycle caps synchronously, so the lists below are
            // dispatched only after the fragments have moved.
            transaction.commitNow();
            Collections.reverse(arrayList);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                adapter.eventDispatcher.getClass();
                PinnedDns.dispatchAll((List) it.next());
            }
        }
    }
}
