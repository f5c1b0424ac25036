/*
 * Passes an action provider's visibility change to the menu that owns the item, which marks the
 * menu's items stale and asks it to rebuild.
 */
package app.core;

import android.view.ActionProvider;

public final class ActionProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public final ActionProvider provider;
    /**
     * Stays null until something outside this class sets it; while it is null, visibility changes
     * are dropped.
     */
    public VisibilityHandler owner = null;

    public ActionProviderVisibilityListener(MenuItemWrapper host, ActionProvider provider) {
        this.provider = provider;
    }

    @Override // android.view.ActionProvider.VisibilityListener
    public final void onActionProviderVisibilityChanged(boolean isVisible) {
        VisibilityHandler handler = this.owner;
        if (handler != null) {
            MenuModel menu = ((MenuItemData) handler.item).menu;
            // The stale flag is set before onItemsChanged(true), so the menu already sees it
            // during that call.
            menu.itemsStale = true;
            menu.onItemsChanged(true);
        }
    }
}
