package app.core;

import com.dalrinia.vpn.ui.AccountLinkActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs after the user confirmed linking a scanned value: 0 a code from a link, 1 a plain code
 * (both redeemed as link codes), 2 a merge token from a merge link.
 */
public final class ConfirmLinkAction implements Function0<Unit> {
    public final AccountLinkActivity activity;
    public final String value;
    public final int kind;

    public ConfirmLinkAction(AccountLinkActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 2) {
            activity.mergeWithToken(value);
        } else {
            activity.submitMergeCode(value);
        }
        return Unit.INSTANCE;
    }
}
