/*
 * Contract for a view that stores and returns its menu item data.
 */
package app.core;

public interface MenuItemView {
    void setItemData(MenuItemData menuItemData);

    MenuItemData getItemData();
}
