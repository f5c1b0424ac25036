package com.dalrinia.vpn.ui

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.site.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoreSettingsTest {
    /** The More tab's language and theme rows apply the choice to the app. */
    @Test
    fun languageAndThemeRowsApplyTheChoice() {
        val main = startMainScreen()
        val more = main.openMoreTab()
        // Language: the choice is applied to the app.
        more.binding!!.cardLanguage.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.listView.performItemClick(null, MoreFragment.LANGUAGES.indexOfFirst { it.first == "ru" }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system recreates the app's screens when its language changes (Robolectric's does not): the main
        // screen made anew shows its tab and the More tab's rows in Russian.
        val ru = Robolectric.buildActivity(SimpleConnectActivity::class.java, main.intent).setup().get()
        val nav = ru.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals("Ещё", nav.menu.findItem(R.id.nav_more).title.toString())
        val moreRu = ru.openMoreTab()
        assertTrue(moreRu.binding!!.cardDiagnostics.showsText("Диагностика"))
        assertTrue(moreRu.binding!!.cardLanguage.showsText("Язык"))
        // Theme: the light segment switches the app to the light theme.
        more.binding!!.segThemeLight.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SettingsManager.isLightTheme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
