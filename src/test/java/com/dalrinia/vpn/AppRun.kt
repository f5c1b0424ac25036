package com.dalrinia.vpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.ui.OnboardingActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.dalrinia.vpn.ui.agreeOnConsentGate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not in the default test run: surefire's default names don't match it):
 * `mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false`. It starts the backend stand-in,
 * boots the launcher activity of a fresh install on a device with a network, and prints what each
 * screen shows (texts, visible controls) and where the app's own code routes next, doing what a
 * user does on the way: onboarding's Skip and Next, Agree on the VPN disclosure and Android's dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        println("backend stand-in: " + TestBackend.backend.baseUrl())
        setAndroidId("0a1b2c3d4e5f6071")
        goOnline()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            settle(if (activity is SimpleConnectActivity) 3000 else 500)
            show(activity)
            when (activity) {
                is OnboardingActivity -> { tap(activity.binding.firstButton); show(activity); tap(activity.binding.secondButton) }
                is InitSetupActivity -> {
                    var gate: Intent? = null
                    awaitMain { gate = shadowOf(activity).nextStartedActivityForResult?.intent; gate != null }
                    agreeOnConsentGate(activity, gate!!) { show(it); println("  tap: " + (it as VpnConsentGateActivity).btnAgree.text + ", then allow in Android's VPN and notification dialogs") }
                }
                is SimpleConnectActivity -> return
            }
            var next: Intent? = null
            awaitMain(60_000) { next = shadowOf(activity).nextStartedActivity; next != null }
            if (activity is InitSetupActivity) show(activity)
            println("  -> " + next!!.component?.shortClassName + (next!!.extras?.let { e -> " " + e.keySet().associateWith { e.get(it) } } ?: ""))
            intent = next
        }
    }

    private fun settle(ms: Long) { val end = System.currentTimeMillis() + ms; awaitMain(ms + 5_000) { System.currentTimeMillis() >= end } }

    private fun tap(v: View) { println("  tap: " + ((v as? TextView)?.text ?: v.contentDescription)); v.performClick(); settle(300) }

    /** The screen's visible texts and controls, and a dialog over it. */
    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        describe(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.ownerActivity == activity }?.let { println("  dialog:"); describe(it.window!!.decorView, "    ") }
    }

    private fun describe(v: View, indent: String) {
        if (!v.isShown) return
        val line = when (v) {
            is EditText -> "[field: ${v.hint ?: ""}] ${v.text}"
            is CompoundButton -> "[${if (v.isChecked) "on" else "off"}] ${v.text}"
            is Button -> "[button${if (v.isEnabled) "" else ", disabled"}] ${v.text}"
            is TextView -> v.text?.takeIf { it.isNotBlank() }?.let { if (v.isClickable) "[link] $it" else "$it" }
            is ImageView -> v.contentDescription?.takeIf { v.isClickable }?.let { "[button] $it" }
            is ProgressBar -> if (v.isIndeterminate) "[busy]" else "[progress ${v.progress}/${v.max}]"
            else -> null
        }
        line?.let { println(indent + it.toString().replace('\n', ' ')) }
        if (v is ViewGroup) for (i in 0 until v.childCount) describe(v.getChildAt(i), indent)
    }
}
