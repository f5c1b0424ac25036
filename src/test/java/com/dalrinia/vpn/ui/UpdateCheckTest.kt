package com.dalrinia.vpn.ui

import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.site.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /** The update check (five taps on the header logo) reports the backend's newer version. */
    @Test
    fun updateCheckReportsBackendVersion() {
        val main = startMainScreen()
        val logo = main.binding.brandIcon
        repeat(5) { logo.performClick() }
        val check = Robolectric.buildActivity(CheckUpdateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        check.binding.layoutCheckUpdate.performClick()
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.showsText(check.getString(R.string.update_available)))
    }
}
