/*
 * BroadcastReceiver subclass the platform calls onReceive on for matching broadcasts; it ignores
 * the context and intent.
 */
package com.dalrinia.vpn.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PackageChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        throw null;
    }
}
