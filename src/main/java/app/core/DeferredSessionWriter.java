/*
 * Serves two unrelated jobs chosen by constructor. As a CriticalTask it records an upload attempt
 * in event storage and schedules the next call. As a DeferredHandler it forwards session data to
 * the native crash component once a provider arrives. The untyped fields are cast back per role,
 * so an instance only works for the method matching the constructor that built it.
 */
package app.core;

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class DeferredSessionWriter implements Deferred.DeferredHandler, CriticalTask {

    public final Object configFactory;
    public final Object logDir;
    public final Object memoryThreshold;
    public final long guardMs;

    public DeferredSessionWriter(ConnectivityHandler connectivityHandler, Iterable iterable, TransportTarget transportTarget, long j) {
        this.configFactory = connectivityHandler;
        this.logDir = iterable;
        this.memoryThreshold = transportTarget;
        this.guardMs = j;
    }

    @Override
    public Object execute() {
        ConnectivityHandler connectivityHandler = (ConnectivityHandler) this.configFactory;
        Iterable iterable = (Iterable) this.logDir;
        TransportTarget transportTarget = (TransportTarget) this.memoryThreshold;
        SqlEventStorage storage = (SqlEventStorage) connectivityHandler.eventStorage;
        storage.getClass();
        // With no event ids the attempt-counter update is skipped and only the next call time is
        // written.
        if (iterable.iterator().hasNext()) {
            String str2 = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqlEventStorage.joinIds(iterable);
            storage.runInTransaction(new StorageCallback(storage, 14, str2));
        }
        // The next allowed call is now plus guardMs, e.g. now 1000 and guardMs 500 gives 1500,
        // written for this transport target in a second transaction after the attempt update.
        long nextCallTime = ((TimeSource) connectivityHandler.timeSource).now() + this.guardMs;
        storage.runInTransaction(new NextCallTimeWriter(nextCallTime, transportTarget));
        return null;
    }

    @Override
    public void handle(Provider provider) {
        CrashlyticsNativeComponentDeferredProxy.a((String) this.configFactory, (String) this.logDir, this.guardMs, (StaticSessionData) this.memoryThreshold, provider);
    }

    public DeferredSessionWriter(String str, String str2, long j, StaticSessionData staticSessionData) {
        this.configFactory = str;
        this.logDir = str2;
        this.guardMs = j;
        this.memoryThreshold = staticSessionData;
    }
}
