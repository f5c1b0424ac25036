/*
 * Suspension frame for the setup activity's VPN consent request, keeping its resume label and last
 * result between suspensions.
 */
package app.core;

import com.dalrinia.vpn.ui.InitSetupActivity;

public final class InitSetupContinuation extends Continuation3 {
    public int label;
    public Object result;
    public final InitSetupActivity activity;

    public InitSetupContinuation(InitSetupActivity initSetupActivity, Continuation3 ta) {
        super(ta);
        this.activity = initSetupActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flags this frame as resumed before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        int token = InitSetupActivity.classToken;
        // Re-enters requestVpnConsent with this same frame, so it resumes at the stored label
        // using the stored result.
        return this.activity.requestVpnConsent(this);
    }
}
