/*
 * Holds the views, menu objects, flags and geometry of one panel as plain public fields with no
 * logic; callers read and write them directly.
 */
package app.core;

import android.os.Bundle;
import android.view.View;

public final class PanelState {
    public View anchorView;
    public View contentView;
    public Bundle savedState;
    public PanelMenu menu;
    public PanelContainer container;
    public PanelContext panelContext;
    public PanelMenuPresenter menuPresenter;

    public boolean isLocked;
    public boolean isVisible;
    public boolean isExpanded;
    public boolean isAnimating;
    public boolean isDirty;

    public int width;
    public int height;
    public int x;
    public int y;
}
