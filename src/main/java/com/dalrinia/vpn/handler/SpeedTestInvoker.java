/*
 * A six-argument function that casts its arguments to an HTTP client, three atomic counters, a
 * call tracker and an Integer, and then passes them to the download stream for index 0 or to the
 * upload stream for any other index.
 */
package com.dalrinia.vpn.handler;

import kotlin.jvm.functions.Function6;

import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

/** Dispatches to the download or upload stream of the speed test by index. */
public final class SpeedTestInvoker implements Function6 {
    public final int index;

    public SpeedTestInvoker(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        // A caller that passes the wrong argument type gets a ClassCastException at the cast,
        // before either stream starts.
        switch (this.index) {
            case 0:
                return SpeedTestEngine.downloadStream((OkHttpClient) obj, (AtomicLong) obj2, (AtomicLong) obj3, (AtomicLong) obj4, (SpeedTestEngine.CallTracker) obj5, (Integer) obj6);
            default:
                return SpeedTestEngine.uploadStream((OkHttpClient) obj, (AtomicLong) obj2, (AtomicLong) obj3, (AtomicLong) obj4, (SpeedTestEngine.CallTracker) obj5, (Integer) obj6);
        }
    }
}
