/*
 * Runs background tasks on a lazily created coroutine scope, driven by an int "key" extra in start
 * intents. Code 7 launches a SuspendTask with the "content" string, code 72 cancels the running
 * children but leaves the scope usable, and onDestroy cancels the scope's job entirely.
 */
package com.dalrinia.vpn.service;

import app.core.ComponentFactory2;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import app.core.SuspendTask;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.Serializable;

public final class V2RayTestService extends Service {
    public static final int DEFAULT_CODE = 0;
    /**
     * Kept lazy so no scope is built until the first command.
     */
    public final Lazy scope = LazyKt.lazy(new ComponentFactory2(9));

    public V2RayTestService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Checks isInitialized so that tearing down does not create a scope only to cancel it.
        if (this.scope.isInitialized()) {
            Job scopeJob = ((CoroutineScope) this.scope.getValue()).getCoroutineContext().get(Job.Key);
            if (scopeJob != null) {
                scopeJob.cancel((java.util.concurrent.CancellationException) null);
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null code and does nothing. A missing key gives 0, which also does
        // nothing.
        Integer code = intent != null ? intent.getIntExtra("key", 0) : null;
        // Code 7 launches a task with the given content; code 72 cancels the scope's child jobs.
        if (code != null && code == 7) {
            String content = null;
            // From API 33 the typed getSerializableExtra is used, and older releases use the
            // untyped overload. In both cases a value that is not a String is ignored.
            if (Build.VERSION.SDK_INT >= 33) {
                Serializable extra = intent.getSerializableExtra("content", String.class);
                if (extra instanceof String) {
                    content = (String) extra;
                }

            }
            else {
                Serializable extra = intent.getSerializableExtra("content");
                if (extra instanceof String) {
                    content = (String) extra;
                }
            }

            // Missing content is passed to the task as "".
            BuildersKt.launch(((CoroutineScope) this.scope.getValue()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) new SuspendTask(this, (content == null ? "" : content), null, 9));
        }
        else if (code != null && code == 72) {
            Job scopeJob = ((CoroutineScope) this.scope.getValue()).getCoroutineContext().get(Job.Key);
            if (scopeJob != null) {
                // cancelChildren stops the running tasks but keeps the scope's job active, so a
                // later code 7 can still launch.
                JobKt.cancelChildren(scopeJob, (java.util.concurrent.CancellationException) null);
            }
        }

        // Returns the base Service start mode rather than choosing one here.
        return super.onStartCommand(intent, flags, startId);
    }
}
