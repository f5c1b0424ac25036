/*
 * Runs connection diagnostics for DiagnosticsActivity, uploads them and shows the outcome. A v1
 * report comes first, then the v2 probes, whose failure is turned into an empty "failed" result.
 * Both are merged into one payload and posted with the stored token. The returned code drives the
 * UI: probe rows are drawn locally only when no code came back. The code label is always set, and
 * a daily-limit banner is inserted at the top. Finally analytics are reported, and runBtn and
 * _isRunning are reset on the activity.
 */
package app.core

import android.os.Build
import android.view.View
import android.widget.TextView
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConnectionDiagnostics
import com.dalrinia.vpn.handler.DiagnosticsV2Probes
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.ui.DiagnosticsActivity

/**
 * This reads and writes the activity's results, codeLabel, runBtn and _isRunning. _isRunning is
 * cleared only when the function reaches its last line.
 */
internal suspend fun DiagnosticsActivity.runDiagnostics(userReason: String, userComment: String) {
        val appCtx = applicationContext
        val report = ConnectionDiagnostics.run(appCtx)

        // The activity state is rechecked after each long step, so no views are built for a
        // finishing or destroyed activity.
        if (isFinishing || isDestroyed) return

        // Best-effort v2 probes. Any failure here must not break the diagnostics upload.
        val v2: DiagnosticsV2Probes.Result = try {
            val token = SecureAuthStore.getToken()
            DiagnosticsV2Probes.run(appCtx, token)
        } catch (_: Throwable) {
            // A thrown error becomes an empty result whose "failed" state still reaches the
            // payload as net.v2Targets.
            DiagnosticsV2Probes.Result(
                probes = emptyList(),
                targetsState = "failed",
            )
        }

        if (isFinishing || isDestroyed) return

        // Best-effort upload.
        val token = SecureAuthStore.getToken().orEmpty()
        // If the device id lookup throws, the payload carries a null deviceId instead.
        val deviceId = runCatching { DeviceIds.get(appCtx) }.getOrNull()
        val v2Payload = v2.probes.map { it.toPayload() }
        val v1Payload = report.probes.map {
            mapOf(
                "name" to it.name,
                "ok" to it.ok,
                "ms" to it.ms,
                "error" to it.error,
                "target" to it.target,
                "peer" to it.peer,
            )
        }
        // In "probes", the v2 entries come before the v1 entries. In "net", the v1 map gains a
        // v2Targets key; map plus returns a new map.
        val payload = mapOf(
            "deviceId" to deviceId,
            "appVersion" to "3.0.9",
            "osVersion" to "Android ${Build.VERSION.RELEASE}",
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "platform" to "android_site",
            "net" to (report.net + mapOf("v2Targets" to v2.targetsState)),
            "tunnel" to report.tunnel,
            "probes" to (v2Payload + v1Payload),
            "startedAt" to report.startedAt,
            "finishedAt" to report.finishedAt,
            "userReason" to userReason,
            "userComment" to userComment,
        )
        val res = ApiService.postDiagnostics(token, payload)

        // A null response and a response without a code are both treated as not sent.
        val code = res?.code

        // ── Render probe rows ───────────────────────────────────────────────
        if (code == null) {
            // The upload gave no code: show the results locally.
            report.probes.forEach { p ->
                results.addView(TextView(this).apply {
                    val icon = when (p.ok) { true -> "✓"; false -> "✗"; null -> "–" }
                    text = "$icon  ${p.name}   ${p.ms} ms" +
                           (p.error?.let { "\n     $it" } ?: "")
                    setTextColor(when (p.ok) {
                        true -> getColor(R.color.colorConnected)
                        false -> getColor(R.color.colorError)
                        null -> getColor(R.color.theme_fg_subtle)
                    })
                    textSize = 13f
                    setPadding(0, dp(6), 0, dp(6))
                })
            }
            // v2: summary row for the location probes.
            run {
                // The summary pair gives the all-reachable flag and its reason.
                val (allReachable, reason) = v2.summary
                // No resolved probe means the summary is not applicable.
                val anyResolved = v2.probes.any { it.ok != null }
                // When every v2 probe has ok == null, the row is neutral whatever the summary
                // says.
                val ok = if (!anyResolved) null else allReachable
                results.addView(TextView(this).apply {
                    val icon = when (ok) { true -> "✓"; false -> "✗"; null -> "–" }
                    val detail = when {
                        // For example, no probes at all gives "no_targets", while three probes all
                        // with ok == null give "not_applicable_tunnel_up".
                        ok == null -> if (v2.probes.isEmpty()) "no_targets" else "not_applicable_tunnel_up"
                        else -> reason
                    }
                    // A resolved row with a null reason shows no second line.
                    text = "$icon  locations" + (detail?.let { "\n     $it" } ?: "")
                    setTextColor(when (ok) {
                        true -> getColor(R.color.colorConnected)
                        false -> getColor(R.color.colorError)
                        null -> getColor(R.color.theme_fg_subtle)
                    })
                    textSize = 13f
                    setPadding(0, dp(6), 0, dp(6))
                })
            }
            results.addView(TextView(this).apply {
                text = "net: ${report.net["type"]}  ·  tunnel: ${report.tunnel["state"]}"
                setTextColor(getColor(R.color.theme_fg_subtle))
                textSize = 12f
                setPadding(0, dp(10), 0, dp(4))
            })
        }

        codeLabel.text = if (code == null) {
            getString(R.string.diagnostics_code_unavailable)
        } else {
            "${getString(R.string.diagnostics_sent)}\n${getString(R.string.diagnostics_code, code)}"
        }
        codeLabel.setTextColor(if (code != null) getColor(R.color.colorConnected) else getColor(R.color.theme_warn))
        codeLabel.visibility = View.VISIBLE

        // Server-side daily limit reached
        if (res?.dailyLimitReached == true) {
            results.addView(TextView(this).apply {
                // Throttle mode adds the limit message between the two other lines.
                text = getString(R.string.daily_limit_reached) +
                    (if (res.limitMode == "throttle") "\n" + getString(R.string.limit_reached_message) else "") +
                    "\n" + getString(R.string.connect_sub_limit)
                setTextColor(getColor(R.color.theme_warn))
                textSize = 15f
                setPadding(0, dp(4), 0, dp(10))
            }, 0)
        }

        // This status mirrors the code label: "sent" exactly when a code came back.
        val sendStatus = if (code == null) "not_sent" else "sent"
        Asmo360AnalyticsApi.reportInteractionWithNet(
            appContext = appCtx,
            event = "diagnostics_run",
            state = sendStatus,
            result = report.verdict(),
            extra = mapOf(
                "probesTotal" to report.probes.size,
                "probesFailed" to report.failed,
                "code" to code,
                "userReason" to userReason,
            ),
        )

        runBtn.text = getString(R.string.diagnostics_run_again)
        // Cleared last, after the button is relabelled, so a new run is allowed only once the
        // whole result has been rendered.
        _isRunning = false
    }
