package com.dalrinia.vpn.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.site.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** The update check (five taps on the header logo) reports the backend's newer version. */
    @Test
    fun updateCheckReportsBackendVersion() {
        val main = startMainScreen()
        val logo = main.binding.brandIcon
        repeat(5) { logo.performClick() }
        val check = Robolectric.buildActivity(CheckUpdateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        check.binding.layoutCheckUpdate.performClick()
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(check.getString(R.string.update_available)))
    }
}
