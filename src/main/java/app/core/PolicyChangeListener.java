package app.core;

import com.dalrinia.vpn.AngApplication;
import com.dalrinia.vpn.handler.AssignmentPollWorker;
import com.dalrinia.vpn.handler.ClientPolicy;

/**
 * Listener registered with {@link ClientPolicy}. Reschedules the
 * assignment poll worker whenever the policy changes.
 */
public final class PolicyChangeListener implements ClientPolicy.Listener {
    public final AngApplication app;
    public PolicyChangeListener(AngApplication app) { this.app = app; }
    @Override public void onPolicyChanged() {
        AssignmentPollWorker.Companion.schedule(app);
    }
}
