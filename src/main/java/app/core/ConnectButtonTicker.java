/*
 * A Runnable that drives one of two self-reposting timers on a ConnectButtonView, chosen by mode.
 * Mode 0 polls relay status every 2 seconds while the view is in ConnectedState and stops
 * reposting once it leaves that state. Any other mode rotates the subtitle through the view's
 * message resource ids every 3 seconds, with no stop condition inside run.
 */
package app.core;

import com.dalrinia.vpn.ui.connect.ConnectButtonView;

public final class ConnectButtonTicker implements Runnable {
    public final int mode;
    public final ConnectButtonView view;

    public ConnectButtonTicker(ConnectButtonView connectButtonView, int i) {
        this.mode = i;
        this.view = connectButtonView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ConnectButtonView connectButtonView = this.view;
                if (connectButtonView.state instanceof ConnectedState) {
                    boolean e = ConnectButtonView.hasRelay();
                    // Acts only when relay presence changes, so colors are not recomputed on every
                    // poll. When relay goes away, a shown relay label is cleared before the colors
                    // update.
                    if (e != connectButtonView.pendingAnimation) {
                        connectButtonView.pendingAnimation = e;
                        if (!e && connectButtonView.relayLabelShown) {
                            connectButtonView.clearRelayLabel();
                        }
                        connectButtonView.updateColors();
                    }
                    // The repost happens only in the connected branch, so returning without
                    // posting ends the polling loop.
                    connectButtonView.mainHandler.postDelayed(this, 2000);
                    return;
                }
                return;
            default:
                ConnectButtonView connectButtonView2 = this.view;
                // Advances the index cyclically. With 3 ids and a last index of 2, (2 + 1) % 3
                // gives 0, so the text wraps back to the first message. An empty id array would
                // make the modulo throw ArithmeticException.
                int i = (connectButtonView2.lastRingState_boxed + 1) % connectButtonView2.throttleMessageIds.length;
                int i2 = connectButtonView2.throttleMessageIds[i];
                connectButtonView2.lastRingState_boxed = i;
                connectButtonView2.subtitleText.setText(i2);
                connectButtonView2.resetHandler.postDelayed(this, 3000);
                return;
        }
    }
}
