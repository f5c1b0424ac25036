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
                    boolean e = ConnectButtonView.shouldAnimate();
                    if (e != connectButtonView.pendingAnimation) {
                        connectButtonView.pendingAnimation = e;
                        if (!e && connectButtonView.relayLabelShown) {
                            connectButtonView.hideRelayLabel();
                        }
                        connectButtonView.refresh();
                    }
                    connectButtonView.mainHandler.postDelayed(this, 2000);
                    return;
                }
                return;
            default:
                ConnectButtonView connectButtonView2 = this.view;
                int i = (connectButtonView2.lastRingState + 1) % connectButtonView2.throttleMessageIds.length;
                int i2 = connectButtonView2.throttleMessageIds[i];
                connectButtonView2.lastRingState = i;
                connectButtonView2.subtitleText.setText(i2);
                connectButtonView2.resetHandler.postDelayed(this, 3000);
                return;
        }
    }
}
