/*
 * Editor-action listener that sends a text field's keyboard action to one of four targets chosen
 * by kind: a chat screen, a bypass-zones screen, a paywall sheet or a button. The boolean returned
 * tells the text view whether the action was consumed, and each kind sets it differently.
 */
package app.core;

import android.view.KeyEvent;
import android.widget.TextView;

import com.dalrinia.vpn.ui.AIChatFragment;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.home.PaywallBottomSheet;
import com.google.android.material.button.MaterialButton;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean z = false;
        switch (this.kind) {
            case 0:
                AIChatFragment aIChatFragment = (AIChatFragment) this.target;
                // send action
                if (i == 4) {
                    aIChatFragment.sendMessage();
                    z = true;
                }
                break;
            case 1:
                BypassZonesActivity bypassZonesActivity = (BypassZonesActivity) this.target;
                // Any action id submits the input and is reported as consumed.
                bypassZonesActivity.submitInput();
                z = true;
                break;
            case 2:
                ((PaywallBottomSheet) this.target).applyPromoCode();
                break;
            default:
                MaterialButton materialButton = (MaterialButton) this.target;
                // go action
                if (i == 2) {
                    // Clicking the button lets the keyboard key trigger the same handler as a tap.
                    materialButton.performClick();
                    z = true;
                }
                break;
        }
        return z;
    }
}
