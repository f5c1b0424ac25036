/*
 * Runs one upload attempt. Under the store's lock it first runs a TextInputHolder task over the
 * event store. It then uploads right away if a network is connected, or records the request for
 * later under the lock if not. A LockException reschedules the request with the retry count raised
 * by one, and onDone runs on every path.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityRetryTask implements Runnable {
    public final Runnable onDone;
    public final ConnectivityHandler handler;
    public final int retryCount;

    public final UploadTarget request;

    public ConnectivityRetryTask(ConnectivityHandler handler, UploadTarget request, int i, Runnable onDond) {
        this.handler = handler;
        this.request = request;
        this.retryCount = i;
        this.onDone = onDond;
    }

    @Override
    public final void run() {

        UploadTarget request = this.request;
        int retryCount = this.retryCount;
        Runnable afterEnqueue = this.onDone;
        ConnectivityHandler handler = this.handler;

        CriticalSectionRunner what = (CriticalSectionRunner) handler.guard;
        try {
            TextInputHolder textInputEditText = new TextInputHolder((EventRepository) handler.eventStore, 5);
            ((LockingStore) what).runLocked(textInputEditText);

            // getActiveNetworkInfo returns null when there is no active network, so null counts as
            // offline.
            NetworkInfo networkInfo = ((ConnectivityManager) ((Context) handler.context).getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {

                DeferredUpload deferred = new DeferredUpload(handler, request, retryCount);
                ((LockingStore) what).runLocked(deferred);
                return;
            }

            // The retry count is passed on unchanged here.
            handler.upload(request, retryCount);
            return;

        } catch (LockException e) {
            ((UploadScheduler) handler.scheduler).schedule(request, 1 + retryCount, false);
        } finally {
            // Runs after the upload, the deferral or the reschedule, and also when another
            // exception propagates.
            afterEnqueue.run();
        }
    }
}
