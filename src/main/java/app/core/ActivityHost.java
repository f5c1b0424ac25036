/*
 * Contract for a callback host: it registers callbacks, exposes its activity and lifecycle
 * callback, and starts activities for a result.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface ActivityHost {
    void addCallback(HostCallback callback);
    LifecycleCallback getLifecycleFragment();
    Activity getActivity();
    void startActivityForResult(Intent intent, int i);
}
