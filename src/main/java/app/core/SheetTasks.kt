package app.core

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Patterns
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.loginWithEmailRequest
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.LinkCodeScannerActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Email and password sign-in (or linking) started from the sheet's email button. */
class EmailLoginTask(private val sheet: Asmo360IdSheet, private val email: String, private val password: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = SignInCoroutine(sheet, email, password)
}

/** Sign-in (or linking) with a login code shown on another device; [email] may be blank. */
class AuthTask(private val sheet: Asmo360IdSheet, private val code: String, private val email: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = authenticateAsmoId(sheet, code, email)
}

/**
 * While the sheet waits: the status line follows the sign-in recovery stage, and after 10 s the
 * cancel button appears. Cancelled by setLoading.
 */
class SheetTask(private val sheet: Asmo360IdSheet, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            delay(10_000)
            sheet.binding?.btnAsmoIdCancel?.visibility = View.VISIBLE
        }
        RestrictedAreaInit.setupState.collect { stage ->
            val res = when (stage) {
                SetupState.PREPARING_AUTH -> R.string.init_checking
                SetupState.CONNECTING -> R.string.init_connecting_vpn
                SetupState.RETRYING_AUTH -> R.string.init_please_wait
                SetupState.FINISHING -> R.string.init_almost_ready
                else -> null
            }
            if (res != null) sheet.binding?.tvAsmoIdStatus?.setText(res)
        }
    }
}

/**
 * Sheet buttons by position: 0 email sign-in, 1 forgot password, 2 registration page, 3 login
 * code, 4 scan a login code, 5 cancel the running request.
 */
class SheetClickListener(private val sheet: Asmo360IdSheet, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val bind = sheet.binding ?: return
        when (position) {
            0 -> sheet.submitEmailLogin()
            1 -> {
                val email = bind.etEmail.text?.toString()?.trim().orEmpty()
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    ToastHelper2.makeText(0, sheet.requireContext(), sheet.getString(R.string.auth_asmoid_email_invalid)).show()
                    return
                }
                val ctx = sheet.requireContext().applicationContext
                sheet.lifecycleScope.launch {
                    val msg = try {
                        ApiService.forgotPassword(email).let { it.message ?: it.error }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e.message
                    }
                    ToastHelper2.makeText(1, ctx, msg ?: ctx.getString(R.string.auth_generic_error)).show()
                }
            }
            2 -> BrowserLauncher.openUrl(sheet.requireContext(), "https://" + sheet.websiteDomain)
            3 -> {
                val code = Asmo360IdSheet.normalizeAsmoId(bind.etCode.text?.toString()?.trim()?.uppercase().orEmpty())
                if (code == null) {
                    ToastHelper2.makeText(0, sheet.requireContext(), sheet.getString(R.string.auth_asmoid_code_unknown)).show()
                    return
                }
                sheet.startAuthentication(bind.etEmail.text?.toString()?.trim().orEmpty(), code)
            }
            4 -> if (ContextCompat.checkSelfPermission(sheet.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                sheet.qrScanLauncher.launch(Intent(sheet.requireContext(), LinkCodeScannerActivity::class.java))
            } else {
                sheet.permissionLauncher.launch(Manifest.permission.CAMERA)
            }
            else -> {
                sheet.authJob?.cancel()
                sheet.setLoading(false)
            }
        }
    }
}

/** Launcher results of the sheet: 0 a scanned login code (signs in with it), 1 the camera permission answer. */
class SheetResultCallback(private val sheet: Asmo360IdSheet, private val kind: Int) {
    fun onActivityResult(value: Any?) {
        if (kind == 0) {
            val result = value as ActivityResult
            if (result.resultCode != Activity.RESULT_OK) return
            val text = result.data?.getStringExtra("SCAN_RESULT")?.trim() ?: return
            val code = Asmo360IdSheet.normalizeAsmoId(text.uppercase()) ?: run {
                ToastHelper2.makeText(1, sheet.requireContext(), sheet.getString(R.string.auth_asmoid_code_unknown)).show()
                return
            }
            sheet.binding?.etCode?.setText(code)
            sheet.startAuthentication(sheet.binding?.etEmail?.text?.toString()?.trim().orEmpty(), code)
        } else if (value == true) {
            sheet.qrScanLauncher.launch(Intent(sheet.requireContext(), LinkCodeScannerActivity::class.java))
        } else {
            ToastHelper2.makeText(1, sheet.requireContext(), sheet.getString(R.string.qr_camera_denied)).show()
        }
    }
}

/** "Link that account instead": signs in with the taken email, asking the server to merge into it. */
class LinkConfirmClickListener(
    private val sheet: Asmo360IdSheet,
    private val email: String,
    private val password: String,
    private val token: String?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        sheet.setLoading(true)
        sheet.authJob = sheet.lifecycleScope.launch {
            val result = try {
                sheet.runAuthFlow { loginWithEmailRequest(email, password, token, true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sheet.setLoading(false)
                ToastHelper2.makeText(1, sheet.requireContext(), e.message ?: sheet.getString(R.string.auth_generic_error)).show()
                return@launch
            }
            if (result == null) {
                sheet.setLoading(false)
                sheet.showInitError { onClick(dialog, which) }
            } else {
                sheet.deliverAuthResponse(result)
            }
        }
    }
}
