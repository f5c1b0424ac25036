package com.dalrinia.vpn.ui

import android.os.Looper
import android.view.View
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.site.R
import com.google.gson.JsonParser
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /** From the More tab: the diagnostics screen runs its probes against the backend, uploads them and shows the report code it answers. */
    @Test
    fun diagnosticsShowsItsProbeResults() {
        val main = startMainScreen()
        val more = main.openMoreTab()
        more.binding!!.cardDiagnostics.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val diag = Robolectric.buildActivity(DiagnosticsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        diag.findViewById<View>(R.id.reasons).findViewWithTag<View>("slow").performClick()
        diag.runBtn.performClick()
        awaitMain(60_000) { diag.codeLabel.visibility == View.VISIBLE }
        // The backend recorded the upload with the probes: the backend answered the ping, the connectivity check its 204.
        val events = JsonParser.parseString(URL(TestBackend.backend.baseUrl() + "/stub/events?path=/diagnostics").readText()).asJsonArray
        val body = events.last().asJsonObject.getAsJsonObject("body")
        assertEquals("slow", body.get("userReason").asString)
        val probes = body.getAsJsonArray("probes").map { it.asJsonObject }.associateBy { it.get("name")?.asString }
        assertTrue(probes.getValue("https_backend").get("ok").asBoolean)
        assertTrue(probes.getValue("captive").get("ok").asBoolean)
        // The screen shows the code the upload answered.
        val code = Regex("diag-\\d+").find(diag.codeLabel.text)!!.value
        assertEquals(diag.getString(R.string.diagnostics_sent) + "\n" + diag.getString(R.string.diagnostics_code, code), diag.codeLabel.text.toString())
        assertEquals(diag.getString(R.string.diagnostics_run_again), diag.runBtn.text.toString())
    }
}
