/*
 * A ClickAction whose invoke picks one of two calls by the index fixed at construction: index 0
 * runs the backend ping, and any other index runs the live check.
 */
package com.dalrinia.vpn.handler;

import app.core.ClickAction;

/** Dispatches to one of two suppliers chosen by index. */
public final class DiagnosticsSupplier implements ClickAction {
    public final int index;

    public DiagnosticsSupplier(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return ConnectionDiagnostics$run$2.pingBackend();
            default:
                return LocationSwitch.Run.isLive();
        }
    }
}
