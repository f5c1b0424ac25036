/*
 * Supplies one preset connect-button state, DAILY_LIMIT. It keeps the button enabled with the
 * Connect action while showing the daily-limit label and subtitle on the off ring color.
 */
package app.core;

import com.dalrinia.vpn.site.R;

/** Connect button state shown when the daily limit is reached. */
public final class LimitReachedState extends DisplayState {
    public LimitReachedState(int labelRes, int ringColorRes, boolean enabled, ConnectAction action, int subtitleRes) {
        super(labelRes, ringColorRes, enabled, action, subtitleRes);
    }

    public static final LimitReachedState DAILY_LIMIT = new LimitReachedState(
            R.string.daily_limit_reached,
            R.color.connect_off_ring,
            true,
            ConnectAction.Connect,
            R.string.connect_sub_limit);
}
