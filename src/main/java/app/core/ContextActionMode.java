/*
 * Implements an action mode drawn inside an ActionBarContextView: title, subtitle, custom view and
 * the title-optional state are forwarded to that view, while lifecycle events go to a wrapped
 * callback. The constructor sets nothing, so the creator must fill the public fields; context,
 * callback, actionModeView and menu all have to be set before any method is called. Menu item
 * clicks are routed to the wrapped ActionModeCallback, and menu mode changes re-run the prepare
 * step before the overflow menu is shown.
 */
package app.core;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public final class ContextActionMode extends ToasterSuss implements MenuCallback {
    public Context context;
    public ActionModeCallbackWrapper callback;
    /**
     * Guards finish so that onDestroyActionMode is delivered at most once.
     */
    public boolean finished;
    public ActionBarContextView actionModeView;
    /**
     * Held weakly so the mode does not keep a removed custom view alive; null until a view is set.
     */
    public WeakReference customView;
    public ActionMenu menu;

    public ContextActionMode() {
    }

    @Override
    public final void finish() {
        // A second finish call returns here without notifying the callback again.
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public final View getCustomView() {
        // The result is null when no custom view was set or when the referenced view has been
        // garbage collected.
        WeakReference weakReference = this.customView;
        if (weakReference != null) {
            return (View) weakReference.get();
        }
        return null;
    }

    @Override
    public final ActionMenu getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater is created on each call, bound to the context view's own context rather
        // than the stored one.
        return new CompatMenuInflater(this.actionModeView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.actionModeView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.actionModeView.getTitle();
    }

    @Override
    public final void onMenuModeChange(ActionMenu actionMenu) {
        // The prepare step runs first so the menu is refreshed before the overflow opens; with no
        // presenter only the refresh happens.
        invalidate();
        OverflowMenuPresenter presenter = this.actionModeView.mActionMenuPresenter;
        if (presenter != null) {
            presenter.showOverflowMenu();
        }
    }

    @Override
    public final void invalidate() {
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public final boolean isTitleOptional() {
        return this.actionModeView.mTitleOptional;
    }

    @Override
    public final void setCustomView(View view) {
        this.actionModeView.setCustomView(view);
        // Passing null clears the stored reference along with the view.
        this.customView = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void setSubtitle(int i) {
        // The resource id is resolved through the stored context and then handled by the
        // CharSequence overload.
        setSubtitle(this.context.getString(i));
    }

    @Override
    public final boolean onMenuItemSelected(ActionMenu actionMenu, MenuItem menuItem) {
        // Assumes the callback's wrapped object is an ActionModeCallback; any other type throws
        // ClassCastException.
        return ((ActionModeCallback) this.callback.wrapped).onActionItemClicked(this, menuItem);
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        this.actionModeView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitle(int i) {
        setTitle(this.context.getString(i));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        this.actionModeView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptionalHint(boolean z) {
        // The hint is kept in the inherited field and also pushed to the view.
        this.titleOptionalHint = z;
        this.actionModeView.setTitleOptional(z);
    }
}
