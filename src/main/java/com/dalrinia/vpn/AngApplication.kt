package com.dalrinia.vpn

import android.app.Activity
import android.app.Application
import androidx.work.Configuration
import app.core.ActivityTracker
import app.core.ApiCompat
import app.core.PolicyChangeListener
import app.core.coldStartRefresh
import com.dalrinia.vpn.handler.AppExitReporter
import com.dalrinia.vpn.handler.AssignmentPollWorker
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.MidnightLimitResetScheduler
import com.dalrinia.vpn.handler.PushReminderHost
import com.google.firebase.FirebaseApp
import com.tencent.mmkv.MMKV
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The application: opens the store, tracks activities and starts the work that nothing else starts
 * (notification channels, the policy listener, the push reminder, the assignment poll, the midnight limit reset, the
 * cold-start assignment refresh and the report of the previous process exit).
 */
class AngApplication : Application(), Configuration.Provider {
    /** Scope of application-wide work that outlives any one screen. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** WorkManager starts on demand (the schedules below are its first callers) and runs its work in the app's own process. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        application = this
        // On a device the merged library manifest's FirebaseInitProvider does this; this build merges none.
        FirebaseApp.initializeApp(this)
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(ActivityTracker(this))
        ApiCompat.ensureChannels(this)
        ClientPolicy.INSTANCE.addListener(PolicyChangeListener(this))
        PushReminderHost.bootstrap(this)
        AssignmentPollWorker.schedule(this)
        MidnightLimitResetScheduler.INSTANCE.schedule(this)
        MidnightLimitResetScheduler.INSTANCE.checkRolloverOnAppStart()
        scope.launch { AppExitReporter.reportPrevious(this@AngApplication) }
        scope.launch { coldStartRefresh(this@AngApplication) }
    }

    companion object {
        lateinit var application: AngApplication
        val instance: AngApplication get() = application
        val current: AngApplication get() = application

        /** The resumed activity, held weakly; set and cleared by [ActivityTracker]. */
        @JvmField var instanceRef: WeakReference<Activity>? = null
        val currentActivityRef: WeakReference<Activity>? get() = instanceRef
    }
}
