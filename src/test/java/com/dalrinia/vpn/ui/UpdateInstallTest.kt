package com.dalrinia.vpn.ui

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.view.View
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.site.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    /** VPN tab banner "Tap to download": once the system download finishes, the installer gets the APK through the app's content URI. */
    @Test
    fun downloadedUpdateGoesToInstallerThroughContentUri() {
        val main = startMainScreen()
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        val banner = main.findViewById<View>(R.id.cardUpdateBanner)
        awaitMain { banner.isShown }
        banner.performClick()
        // The device's download manager fetches the APK into the app's Download folder and reports success.
        val downloads = main.getSystemService(DownloadManager::class.java)
        awaitMain { shadowOf(downloads).requestCount == 1 }
        val apk = byteArrayOf(0x50, 0x4b, 3, 4)
        File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "asmo-update.apk").writeBytes(apk)
        val download = shadowOf(downloads).getRequest(0)
        shadowOf(download).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        var install: Intent? = null
        awaitMain { install = shadowOf(main).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        assertEquals("content://com.dalrinia.vpn.site.cache/updates/update.apk", install!!.data.toString())
        assertArrayEquals(apk, main.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
    }
}
