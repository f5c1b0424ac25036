// LifecycleCoroutineScopeImpl (kind 4) is internal to androidx.lifecycle.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.PluginServiceManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.service.V2RayTestService
import com.dalrinia.vpn.subscription.GiftBox
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.QrGenerateResponse
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.AccountLinkActivity
import com.dalrinia.vpn.ui.MoreFragment
import com.dalrinia.vpn.ui.VpnFragment
import com.dalrinia.vpn.ui.VpnLocationActivity
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.viewmodel.MainViewModel
import com.bumptech.glide.Glide
import core.LocalTrustTunnelProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.coroutines.Continuation
import com.bumptech.glide.load.resource.bitmap.Downsampler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Suspend function whose behaviour is picked by kind. Receiver and input are cast per kind, and
 * arg, the value passed at invocation, is used by kinds 4, 5, 10 and the fallback branch.
 */
internal class SuspendTask(
    private val receiver: Any?,
    private val input: Any?,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (Any?) -> Any? {
    /**
     * Form for kinds that need no receiver.
     */
    constructor(input: Any?, continuation: Continuation<*>?, kind: Int) : this(null, input, continuation, kind)

    /**
     * Form taking kind first, with no continuation.
     */
    constructor(kind: Int, receiver: Any?, input: Any?) : this(receiver, input, null, kind)

    override suspend fun invoke(arg: Any?): Any? {
        when (this.kind) {
            0 -> {
                // Renders the account link QR code as a black-on-white bitmap.
                val qrData = (input as QrGenerateResponse).qrData
                // The matrix and the bitmap are both 512 by 512, so each cell maps to one pixel,
                // and the loops below make 512 × 512 = 262,144 setPixel calls.
                val matrix = QRCodeWriter().encode(qrData, BarcodeFormat.QR_CODE, 512, 512, null)
                val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
                for (x in 0 until 512) {
                    for (y in 0 until 512) {
                        bitmap.setPixel(x, y, if (matrix.get(x, y)) -16777216 else -1)
                    }
                }
                return bitmap
            }
            1 -> {
                val service = receiver as Asmo360FirebaseMessagingService
                // Input may be null and is passed on as a nullable Int.
                LimitController.INSTANCE.onLimitReached(service.applicationContext, input as Int?)
                return Unit
            }
            2 -> {
                // Builds the shareable gift card image and returns its content URI.
                val sheet = receiver as GiftCardBottomSheet
                val card = input as GiftCard
                // Returns null before any work when the sheet has no context or pickImageUrl gives
                // no URL.
                val applicationContext = sheet.context?.applicationContext ?: return null
                val url = GiftCardBottomSheet.pickImageUrl(card) ?: return null
                try {
                    // Blocks this thread for up to 20 seconds waiting on Glide, and a timeout or
                    // load error is caught below and yields null. Hardware bitmaps are disallowed
                    // so the result can be drawn on and compressed.
                    var bitmap = Glide.with(applicationContext)
                        .asBitmap()
                        .load(url)
                        .set(Downsampler.ALLOW_HARDWARE_CONFIG, false)
                        .submit()
                        .get(20L, TimeUnit.SECONDS)
                    var code = card.code
                    // A blank code is treated as missing, so the image is shared without text.
                    if (code == null || code.isBlank()) {
                        code = null
                    }
                    val codeBox: GiftBox? = card.card?.codeBox
                    if (code != null) {
                        // With a code box the code is drawn into that box, and without one it is
                        // drawn as a caption using the context.
                        bitmap = if (codeBox != null) {
                            drawGiftText(bitmap, code, codeBox)
                        } else {
                            drawCaptionText(applicationContext, bitmap, code)
                        }
                    }
                    val dir = File(applicationContext.cacheDir, "shared")
                    dir.mkdirs()
                    // Previous files matching SharedFileFilter are deleted before writing. If
                    // listFiles returns null for an unreadable directory, the cleanup is skipped.
                    dir.listFiles(SharedFileFilter())?.forEach { it.delete() }
                    val file = File(dir, "gift-card.png")
                    FileOutputStream(file).use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                    // getUriForFile throws if no provider with this authority covers the file, and
                    // that throw is caught below, giving null.
                    return FileProvider.getUriForFile(
                        applicationContext,
                        applicationContext.packageName + ".cache",
                        file,
                    )
                } catch (e: Exception) {
                    Log.w("GiftCardSheet", "card image for share failed: " + e.message)
                }
                return null
            }
            3 -> {
                // Runs the blocking block so that cancellation interrupts its thread.
                val block = input as () -> Any?
                return runInterruptible { block() }
            }
            4 -> {
                val scope = arg as CoroutineScope
                val lifecycleScope = input as LifecycleCoroutineScopeImpl
                val lifecycle = lifecycleScope.lifecycle
                // Lifecycle states order DESTROYED below INITIALIZED, so a destroyed lifecycle
                // cancels the job in arg's context instead of registering the scope as an
                // observer.
                if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycle.addObserver(lifecycleScope)
                } else {
                    scope.coroutineContext[Job]?.cancel(null)
                }
                return Unit
            }
            5 -> {
                // Accepts local proxy clients until the scope ends or the socket closes.
                val scope = arg as CoroutineScope
                val server = input as ServerSocket
                // Each accepted client is handed to SuspendActions kind 10 in its own coroutine,
                // so the loop can return to accept without waiting for that client.
                while (scope.isActive && !server.isClosed) {
                    val socket: Socket
                    try {
                        socket = server.accept()
                    } catch (e: IOException) {
                        // Closing the socket makes accept throw, so that case ends the loop
                        // silently and only failures on an open socket are logged.
                        if (!server.isClosed) {
                            Log.w("LocalTTProxy", "accept failed: " + e.message)
                        }
                        break
                    }
                    scope.launch(block = SuspendActions(socket, null, 10))
                }
                Log.w("LocalTTProxy", "accept loop exited")
                // Wrapped in runCatching since the socket is often already closed.
                runCatching { server.close() }
                // Clears the shared socket and port only if they still point at this socket, so a
                // newer server started meanwhile is kept. The lock makes this check-and-clear
                // atomic with respect to other code locking LocalTrustTunnelProxy.
                synchronized(LocalTrustTunnelProxy) {
                    if (LocalTrustTunnelProxy.serverSocket === server) {
                        LocalTrustTunnelProxy.serverSocket = null
                        LocalTrustTunnelProxy.port = 0
                    }
                }
                return Unit
            }
            6 -> {
                // The application comes from the view model, not from the receiver directly.
                SettingsManager.initAssets(
                    (receiver as MainViewModel).getApplication<Application>(),
                    input as AssetManager,
                )
                return Unit
            }
            7 -> {
                // The view model refresh follows the start call at once, with no wait in between.
                TrustTunnelServiceManager.startService(receiver as Context)
                (input as MoreFragment).viewModel.refreshState()
                return Unit
            }
            9 -> {
                val service = receiver as V2RayTestService
                val guid = input as String
                val item: ProfileItem? = MmkvManager.decodeServerConfig(guid)
                // Only HYSTERIA2 profiles are pinged, and a missing profile or any other type
                // reports -1.
                val delay = if (item == null || item.configType != EConfigType.HYSTERIA2) {
                    -1L
                } else {
                    PluginServiceManager.realPingHy2(service, item)
                }
                // The result is sent as a Pair of guid and delay under message code 71.
                ForegroundServiceHelper.sendToUi(service, 71, Pair(guid, delay))
                return Unit
            }
            10 -> {
                val state = arg as SubscriptionState
                val fragment = input as VpnFragment
                // Renders the new state before refreshing the views.
                fragment.renderSubscriptionState(state)
                fragment.refreshViews()
                return Unit
            }
            else -> {
                // Any unmatched kind lands here, where arg must be a CoroutineScope and input a
                // VpnLocationActivity.
                val scope = arg as CoroutineScope
                val activity = input as VpnLocationActivity
                // The two watch tasks run as sibling coroutines in arg's scope, so both stop when
                // that scope is cancelled.
                scope.launch { LocationWatchTask(0, activity).run() }
                scope.launch { LocationWatchTask(1, activity).run() }
                return Unit
            }
        }
    }
}
