/*
 * Single-method callback that receives a selected MenuItem and returns a boolean.
 */
package app.core;

import android.view.MenuItem;

public interface MenuItemListener {
    boolean onMenuItemSelected(MenuItem menuItem);
}
