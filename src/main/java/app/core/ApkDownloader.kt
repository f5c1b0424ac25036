/*
 * Downloads an update APK, first through the fragment's own downloadUpdate and, only when that
 * returns null, through a direct OkHttp fetch. The fallback chooses a route from two saved flags
 * and records that route in fragment.updateSource. It then streams the body into
 * updates/update.apk under filesDir and reports whole-percent progress through onProgress. A
 * non-success HTTP code or a missing body raises an exception to the caller.
 */
package app.core

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.ui.VpnFragment
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun downloadApk(
        fragment: VpnFragment,
        url: String,
        context: Context,
        filesDir: File,
        expectedLength: Long,
        onProgress: (Int) -> Unit
    ): File = fragment.downloadUpdate(url, context, filesDir, expectedLength, onProgress) ?: run {
        // Both flags are read before the client is built, and the TrustTunnel flag wins when both
        // are set.
        val vpnWasRunning = MmkvManager.decodeSettingsBool("vpn_was_running")
        val ttWasRunning = MmkvManager.decodeSettingsBool("tt_vpn_was_running")
        // This is the default route label; it is overwritten below only when a proxy is actually
        // installed.
        fragment.updateSource = "direct"
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .apply {
                when {
                    // Route through the local TrustTunnel SOCKS proxy when that tunnel was running.
                    ttWasRunning -> {
                        val proxyPort =
                            core.LocalTrustTunnelProxy.ensureStarted()
                        // A non-positive port means the proxy did not start. The client then stays
                        // unproxied and updateSource remains "direct", without trying the VPN
                        // SOCKS branch.
                        if (proxyPort > 0) {
                            proxy(
                                Proxy(
                                    Proxy.Type.SOCKS,
                                    InetSocketAddress("127.0.0.1", proxyPort)
                                )
                            )
                            fragment.updateSource = "tt_proxy"
                        } else {
                            Log.e(
                                "VpnFragment",
                                "LocalTrustTunnelProxy failed to start; APK download falling back to direct"
                            )
                        }
                    }
                    vpnWasRunning -> {
                        // Route through the running VPN's local SOCKS port
                        val socksPort = SettingsManager.getSocksPort()
                        proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
                        fragment.updateSource = "socks"
                    }
                }
            }
            .build()

        val request = Request.Builder().url(url).build()
        FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (!response.isSuccessful) {
                throw Exception("Download failed: ${response.code}")
            }
            val body = response.body ?: throw Exception("Empty response body")
            val contentLength = body.contentLength()
            // The fixed file name means each download replaces the previous APK, since
            // FileOutputStream truncates an existing file.
            val outputFile = File(filesDir, "updates").also { it.mkdirs() }.let { dir ->
                File(dir, "update.apk")
            }
            body.byteStream().use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Long = 0
                    var read: Int
                    var lastPct = 0
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        bytesRead += read
                        // A body of unknown length reports -1, so no progress is emitted at all in
                        // that case.
                        if (contentLength > 0) {
                            // Integer division floors the value: with a 20000-byte body, 8192
                            // bytes read gives 40, not 41.
                            val pct = ((bytesRead * 100) / contentLength).toInt()
                            // A callback fires only when the percentage changes, so many small
                            // reads within the same percent produce one call.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
            outputFile
        }
    }
