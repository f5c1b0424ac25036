/*
 * Wraps one call to Asmo360IdSheet.startAuthentication as a Kotlin Function0. The sheet, method id
 * and channel id are captured at construction and are used only when invoke runs.
 */
package app.core;

import com.dalrinia.vpn.ui.Asmo360IdSheet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Action that starts authentication on the ID sheet for one method and channel pair.
 */
public final class IdSheetAction implements Function0<Object> {
    public final int variant;
    public final String methodId, channelId;
    public final Asmo360IdSheet sheet;

    public IdSheetAction(Asmo360IdSheet sheet, String methodId, String channelId, int variant) {
        this.variant = variant;
        this.sheet = sheet;
        this.methodId = methodId;
        this.channelId = channelId;
    }

    @Override
    public Object invoke() {
        // Both branches make the same call, so variant does not change what happens. Returning
        // Unit.INSTANCE satisfies the Function0 contract.
        switch (variant) {
            case 0:
                sheet.startAuthentication(methodId, channelId);
                break;
            default:
                sheet.startAuthentication(methodId, channelId);
                break;
        }
        return Unit.INSTANCE;
    }
}
