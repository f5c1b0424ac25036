/*
 * Adapter that forwards action-view expand and collapse events to another listener. It first
 * passes the raw MenuItem through the wrapper's wrapItem, so the inner listener only sees the
 * wrapped item, and it returns that listener's answer unchanged.
 */
package app.core;

import android.view.MenuItem;

public final class MenuItemExpandListener implements MenuItem.OnActionExpandListener {
    public final MenuWrapper itemMapper;
    public final MenuItem.OnActionExpandListener listener;

    public MenuItemExpandListener(MenuWrapper menuWrapper, MenuItem.OnActionExpandListener onActionExpandListener) {
        this.itemMapper = menuWrapper;
        this.listener = onActionExpandListener;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return this.listener.onMenuItemActionCollapse(this.itemMapper.wrapItem(menuItem));
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        return this.listener.onMenuItemActionExpand(this.itemMapper.wrapItem(menuItem));
    }
}
