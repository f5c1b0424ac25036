/*
 * End-icon delegate whose detach step depends on a mode fixed at construction.
 */
package app.core;

import com.google.android.material.internal.CheckableImageButton;

public final class PasswordToggleCleaner extends IconDelegateBase {
    public final int mode;

    public PasswordToggleCleaner(EndIconContainer container, int mode) {
        super(container);
        this.mode = mode;
    }

    @Override
    public void onDetach() {
        // Only mode 0 does any cleanup. It drops the edit-text listener and clears both the
        // long-click listener and the icon listener on the end icon, so no handlers stay attached;
        // every other mode does nothing.
        switch (this.mode) {
            case 0:
                EndIconContainer container = this.editText;
                container.editTextListener = null;
                CheckableImageButton checkableImageButton = container.endIconView;
                checkableImageButton.setOnLongClickListener(null);
                UsageState.updateIconListener(checkableImageButton, null);
                return;
            default:
                return;
        }
    }
}
