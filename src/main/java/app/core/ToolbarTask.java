/*
 * Runs one of two toolbar actions chosen by kind: 0 collapses the action view of the presenter's
 * expanded item when both exist, and any other kind calls the toolbar's m().
 */
package app.core;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarTask implements Runnable {
 public final int kind;
 public final Toolbar toolbar;

 public ToolbarTask(Toolbar toolbar, int kind) {
  this.kind = kind;
  this.toolbar = toolbar;
 }

 @Override
 public final void run() {
  switch (kind) {
   case 0:
    ToolbarMenuPresenter presenter = this.toolbar.J0;
    ToolbarMenuItem item = presenter == null ? null : presenter.expandedItem;
    if (item != null) {
     item.collapseActionView();
     return;
    }
    return;
   default:
    this.toolbar.m();
    return;
  }
 }
}
