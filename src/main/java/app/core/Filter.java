/*
 * Contract for objects that test whether they can handle a MenuBuilder and act on it with an extra
 * flag.
 */
package app.core;

import androidx.appcompat.view.menu.MenuBuilder;

public interface Filter {
    void apply(MenuBuilder target, boolean flag);

    boolean canHandle(MenuBuilder target);
}
