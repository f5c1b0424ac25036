/*
 * Handles the three onboarding buttons: kind 0 jumps the pager to its last slide, kind 1 moves
 * forward one slide or, on the last slide, completes onboarding, and any other kind declines. The
 * completion branch checks both the isCompleting and isDeclining flags, but decline checks only
 * its own. Completion stores the consent flags, logs analytics, starts startup tasks on an IO
 * coroutine, then opens InitSetupActivity and finishes.
 */
package app.core

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.ui.OnboardingActivity
import com.google.firebase.analytics.ktx.logEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnboardingClickListener(
    private val activity: OnboardingActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            // Skip lands on the last slide, so the next tap of the kind-1 button goes straight to
            // the completion branch.
            0 -> { this.activity.binding.viewPager.currentItem = this.activity.adapter.lastIndex }
            1 -> {
                val activity = this.activity
                val currentItem = activity.binding.viewPager.currentItem
                // With lastIndex 3, taps on slides 0 to 2 move forward, and only a tap on slide 3
                // completes.
                if (currentItem < activity.adapter.lastIndex) {
                    activity.binding.viewPager.currentItem = currentItem + 1
                } else {
                    // Last slide
                    if (activity.isDeclining || activity.isCompleting) return
                    // The flag is set before any other work, so a second quick tap returns at the
                    // guard above; nothing here resets it.
                    activity.isCompleting = true
                    // When setup was already done, nothing is recorded or started and the activity
                    // just closes.
                    if (activity.alreadySetUp.value) { activity.finish(); return }
                    MmkvManager.setHasSeenOnboarding(true)
                    MmkvManager.setHasGivenDataConsent(true)
                    // Whole seconds, truncated: 12 800 ms since startTimeMs gives 12.
                    val elapsed = ((System.currentTimeMillis() - activity.startTimeMs) / 1000).toInt()
                    AnalyticsLogger.getAnalytics().logEvent("onboarding_complete") {
                        param("consent_given", "true")
                        param("time_spent_sec", elapsed.toLong())
                    }
                    Asmo360AnalyticsApi.reportStageAsync(activity, "onboarding_complete")
                    val appCtx = activity.applicationContext
                    // This scope is not tied to the activity, so the task keeps running after
                    // finish().
                    CoroutineScope(Dispatchers.IO).launch {
                        AppStartupTasks(appCtx as com.dalrinia.vpn.AngApplication, 2)(this)
                    }
                    // auth_method is forwarded only when the onboarding intent carries it.
                    activity.startActivity(Intent(activity, InitSetupActivity::class.java).apply {
                        activity.intent.getStringExtra("auth_method")?.let { putExtra("auth_method", it) }
                    })
                    activity.finish()
                }
            }
            else -> {
                // Decline
                if (this.activity.isDeclining) return
                // The flag, the disabled paging and the disabled buttons stop new taps during the
                // 3 s before closing; isDeclining also blocks the completion branch.
                this.activity.isDeclining = true
                this.activity.binding.viewPager.isUserInputEnabled = false
                this.activity.binding.firstButton.isEnabled = false
                this.activity.binding.secondButton.isEnabled = false
                this.activity.binding.thirdButton.isEnabled = false
                // This is the zero-based pager index, so declining on the first slide logs 0.
                val slidePosition = this.activity.binding.viewPager.currentItem
                AnalyticsLogger.getAnalytics().logEvent("onboarding_decline") {
                    param("step_number", slidePosition.toLong())
                }
                Toast.makeText(this.activity, R.string.onboarding_decline_message, Toast.LENGTH_LONG).show()
                // The finish waits 3000 ms on the main looper so the long toast is seen first.
                Handler(Looper.getMainLooper()).postDelayed({ this.activity.finish() }, 3000)
            }
        }
    }
}
