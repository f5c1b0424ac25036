/*
 * Passes a popup window's dismiss event on as a call to the camera session controller's
 * onPopupDismissed, and does nothing else.
 */
package app.core;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener
{
    public final CameraSessionController controller;
    
    public PopupDismissListener(final CameraSessionController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void onDismiss() {
        this.controller.onPopupDismissed();
    }
}
