/*
 * Shows a bottom sheet that signs the user in with an email and password, or with a code or QR
 * scan, in a fresh or a link mode chosen by fragment arguments. onCreateView finds every required
 * view and keeps them in a binding, and onViewCreated sets texts, visibility and click listeners
 * from that mode. Submitting validates input, switches the sheet into loading and launches a
 * coroutine task; runAuthFlow runs the network call with a recovery path through
 * RestrictedAreaInit. Results end in deliverAuthResponse or completeAndRefreshSubscriptions, which
 * close the sheet and hand off to AsmoAuthActivity.
 */
package com.dalrinia.vpn.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.core.ActionFunction
import app.core.ActionRunnable
import app.core.AuthTask
import app.core.EmailLoginTask
import app.core.SetupState
import app.core.RestrictedAreaInit
import app.core.SheetBinding
import app.core.SheetClickListener
import app.core.SheetResultCallback
import app.core.SheetTask
import app.core.StringTable
import app.core.ToastHelper2
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Asmo360IdSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. onViewCreated and submitEmailLogin use it
     * with !! and throw if called while no view exists, whereas setLoading simply returns.
     */
    var binding: SheetBinding? = null
    /**
     * Defaults to false and is read from the arguments in onViewCreated. When true, the footer,
     * registration and forgot-password buttons are hidden and the link-mode strings are used.
     */
    var linkMode: Boolean = false
    /**
     * Each submit replaces this reference with the newly launched job. The job runs in the
     * fragment's scope, not the view's.
     */
    var authJob: Job? = null
    /**
     * Cancelled at the start of every setLoading call, so at most one status job is tracked at a
     * time.
     */
    var statusJob: Job? = null
    /**
     * Starts from StringTable and is replaced by the "asmoid.website_domain" argument when one is
     * present.
     */
    var websiteDomain: String = StringTable.getValueI()

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * constructed, as the Activity Result API requires. Results go to SheetResultCallback with
     * index 0.
     */
    val qrScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SheetResultCallback(this, 0)::onActivityResult)

    /**
     * Same pattern as qrScanLauncher, but for a permission request, with results routed to index
     * 1.
     */
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), SheetResultCallback(this, 1)::onActivityResult)

    override fun getTheme() = R.style.AsmoAuthBottomSheetDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        val v = inflater.inflate(R.layout.fragment_asmo_id_sheet, container, false)

        // Every child view of the layout is required; a missing one is reported by its resource name.
        fun <T : View> requireChild(id: Int): T = v.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + v.resources.getResourceName(id))

        val btnAsmoIdCancel = requireChild<TextView>(R.id.btnAsmoIdCancel)
        val btnCodeSubmit = requireChild<MaterialButton>(R.id.btnCodeSubmit)
        val btnEmailSubmit = requireChild<MaterialButton>(R.id.btnEmailSubmit)
        val btnForgotPassword = requireChild<MaterialButton>(R.id.btnForgotPassword)
        val btnOpenRegistration = requireChild<MaterialButton>(R.id.btnOpenRegistration)
        val btnScanQr = requireChild<MaterialButton>(R.id.btnScanQr)
        val etCode = requireChild<TextInputEditText>(R.id.etCode)
        val etEmail = requireChild<TextInputEditText>(R.id.etEmail)
        val etPassword = requireChild<TextInputEditText>(R.id.etPassword)
        val progressAsmoId = requireChild<ProgressBar>(R.id.progressAsmoId)
        // These two sections are only checked for presence and are not kept in the binding.
        requireChild<LinearLayout>(R.id.sectionCode)
        requireChild<LinearLayout>(R.id.sectionEmail)
        val tvAsmoIdFooter = requireChild<TextView>(R.id.tvAsmoIdFooter)
        val tvAsmoIdStatus = requireChild<TextView>(R.id.tvAsmoIdStatus)
        val tvAsmoIdSubtitle = requireChild<TextView>(R.id.tvAsmoIdSubtitle)
        val tvAsmoIdTitle = requireChild<TextView>(R.id.tvAsmoIdTitle)

        // The layout root must be a NestedScrollView, otherwise this cast throws
        // ClassCastException.
        val root = v as NestedScrollView
        binding = SheetBinding(
            root,
            btnAsmoIdCancel,
            btnCodeSubmit,
            btnEmailSubmit,
            btnForgotPassword,
            btnOpenRegistration,
            btnScanQr,
            etCode,
            etEmail,
            etPassword,
            progressAsmoId,
            tvAsmoIdFooter,
            tvAsmoIdStatus,
            tvAsmoIdSubtitle,
            tvAsmoIdTitle
        )
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, because the fragment instance can outlive its views.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The runnable is queued on the view's message queue, so it runs after onViewCreated
        // returns.
        view.post(ActionRunnable(this, 3))

        // Missing arguments fall back to fresh mode, and to the current domain on the next line.
        linkMode = arguments?.getBoolean("asmoid.link_mode", false) ?: false
        websiteDomain = arguments?.getString("asmoid.website_domain") ?: websiteDomain

        val bind = binding!!

        bind.tvAsmoIdTitle.text = getString(
            if (linkMode) R.string.auth_asmoid_sheet_title_link
            else R.string.auth_asmoid_sheet_title_fresh
        )
        bind.tvAsmoIdSubtitle.text = getString(
            if (linkMode) R.string.auth_asmoid_sheet_subtitle_link
            else R.string.auth_asmoid_sheet_subtitle_fresh
        )
        bind.tvAsmoIdFooter.visibility = if (linkMode) View.GONE else View.VISIBLE
        // The footer text is formatted with the domain even when it is hidden in link mode.
        bind.tvAsmoIdFooter.text = getString(R.string.auth_register_helper, websiteDomain)
        bind.btnOpenRegistration.visibility = if (linkMode) View.GONE else View.VISIBLE
        bind.btnForgotPassword.visibility = if (linkMode) View.GONE else View.VISIBLE

        bind.btnEmailSubmit.setText(
            if (linkMode) R.string.auth_asmoid_email_submit_link
            else R.string.auth_asmoid_email_submit_fresh
        )

        // Each listener picks its action by the position index, so these numbers must match what
        // SheetClickListener expects. The numbers are not in button order.
        bind.btnEmailSubmit.setOnClickListener(SheetClickListener(this, position = 0))
        bind.btnForgotPassword.setOnClickListener(SheetClickListener(this, position = 1))
        bind.btnCodeSubmit.setOnClickListener(SheetClickListener(this, position = 3))
        bind.btnScanQr.setOnClickListener(SheetClickListener(this, position = 4))
        bind.btnOpenRegistration.setOnClickListener(SheetClickListener(this, position = 2))
    }

    /**
     * Runs [action] on the IO dispatcher. If the first attempt fails with an I/O error,
     * the restricted area is checked and the action is retried, reporting progress to
     * [RestrictedAreaInit]. Returns null when the recovery does not produce a response.
     */
    suspend fun runAuthFlow(action: suspend () -> AuthResponse): AuthResponse? {
        // Only an IOException leads to the recovery path; any other exception propagates to the
        // caller unchanged.
        try {
            return withContext(Dispatchers.IO) { action() }
        } catch (e: IOException) {
            // continue with the recovery path below
        }
        var response: AuthResponse? = null
        try {
            val context = requireContext().applicationContext
            // The branch depends on the ordinal of the returned value, so reordering that enum
            // changes the behaviour. For an ordinal other than 0 or 1, response stays null.
            when (RestrictedAreaInit.runOnAuthFailure(context).ordinal) {
                0 -> response = withContext(Dispatchers.IO) { action() }
                1 -> {
                    RestrictedAreaInit.state.value = SetupState.RETRYING_AUTH
                    // 0.6 already lies within 0..1, so the coerceIn has no effect.
                    RestrictedAreaInit.progress.value = 0.6f.coerceIn(0.0f, 1.0f)
                    response = try {
                        withContext(Dispatchers.IO) { action() }
                    } catch (e: IOException) {
                        // If abandonChannelRetry returns false, the rethrown error reaches the
                        // outer catch: the state becomes FAILED and null is returned. If it
                        // returns true, a third attempt is made. Example: the first and second
                        // attempts fail and abandonChannelRetry returns true; if the third attempt
                        // succeeds, the state is FINISHING at progress 1.0 and the response is
                        // returned.
                        if (!RestrictedAreaInit.abandonChannelRetry(context)) {
                            throw e
                        }
                        withContext(Dispatchers.IO) { action() }
                    }
                    RestrictedAreaInit.state.value = SetupState.FINISHING
                    RestrictedAreaInit.progress.value = 1.0f
                }
            }
        } catch (e: IOException) {
            RestrictedAreaInit.state.value = SetupState.FAILED
            Log.w("RestrictedAreaInit", "\u2717 failed")
        } finally {
            // Runs after success, after failure, and also when requireContext throws because the
            // fragment is detached.
            RestrictedAreaInit.reset()
        }
        return response
    }

    /**
     * Hosts other than AsmoAuthActivity get no response. The sheet clears its loading state and
     * closes instead. With the expected host, the sheet is dismissed before the activity receives
     * the response.
     */
    fun deliverAuthResponse(response: AuthResponse) {
        val authActivity = activity as? AsmoAuthActivity
        if (authActivity == null) {
            setLoading(false)
            dismiss()
            return
        }
        dismiss()
        authActivity.onAuthResponse(response)
    }

    /**
     * With the expected host, this refreshes every subscription, sets RESULT_OK and finishes the
     * activity after dismissing the sheet.
     */
    fun completeAndRefreshSubscriptions() {
        val authActivity = activity as? AsmoAuthActivity
        if (authActivity == null) {
            setLoading(false)
            dismiss()
            return
        }
        dismiss()
        SubscriptionManager.getInstance(authActivity).forceRefreshAll()
        authActivity.setResult(Activity.RESULT_OK)
        authActivity.finish()
    }

    fun showInitError(onRetry: () -> Any?) {
        // Returns without showing anything when the fragment is detached, since requireContext
        // would throw.
        if (!isAdded) {
            return
        }
        val context = requireContext()
        val retry = ActionFunction(this, 1, onRetry)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_init_error, null)
        val builder = AlertDialogBuilder(context)
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        // A color value of 0 is fully transparent, so only the inflated layout's own background
        // shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // The dialog is dismissed before the retry runs. Cancelling the dialog with back or an
        // outside tap closes it without retrying.
        view.findViewById<View>(R.id.dlgInitRetry).setOnClickListener { dialog.dismiss(); retry.invoke() }
        dialog.show()
    }

    fun submitEmailLogin() {
        val bind = binding!!
        // The email is trimmed but the password is not. Empty fields become "", which fails the
        // email check.
        val email = bind.etEmail.text?.toString()?.trim()?.toString().orEmpty()
        val password = bind.etPassword.text?.toString().orEmpty()

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastHelper2.makeText(0, requireContext(), getString(R.string.auth_asmoid_email_invalid)).show()
            return
        }
        // For example, "abc12" (5 characters) is rejected and "abc123" is accepted. Both failed
        // checks show a toast and return before loading starts.
        if (password.length < 6) {
            ToastHelper2.makeText(0, requireContext(), getString(R.string.auth_asmoid_password_too_short)).show()
            return
        }
        setLoading(true)
        authJob = lifecycleScope.launch(block = EmailLoginTask(this, email, password))
    }

    /**
     * Does no validation itself. AuthTask takes the password before the email.
     */
    fun startAuthentication(email: String, password: String) {
        setLoading(true)
        authJob = lifecycleScope.launch(block = AuthTask(this, password, email))
    }

    fun setLoading(loading: Boolean) {
        val bind = binding ?: return
        // Cancelling here means a call with false stops the status job started by an earlier call
        // with true.
        statusJob?.cancel()

        bind.tvAsmoIdStatus.visibility = if (loading) View.VISIBLE else View.GONE
        // Hidden on every call; it only gets a click listener while loading.
        bind.btnAsmoIdCancel.visibility = View.GONE
        if (loading) {
            bind.tvAsmoIdStatus.setText(R.string.init_checking)
            bind.btnAsmoIdCancel.setOnClickListener(SheetClickListener(this, position = 5))
            // Tied to the view lifecycle, so this job is cancelled when the view is destroyed.
            statusJob = viewLifecycleOwner.lifecycleScope.launch(block = SheetTask(this, 4))
        }
        bind.progressAsmoId.visibility = if (loading) View.VISIBLE else View.GONE
        val enabled = !loading
        bind.btnEmailSubmit.isEnabled = enabled
        bind.btnCodeSubmit.isEnabled = enabled
        bind.btnScanQr.isEnabled = enabled
        bind.btnForgotPassword.isEnabled = enabled
        bind.btnOpenRegistration.isEnabled = enabled
        bind.etEmail.isEnabled = enabled
        bind.etPassword.isEnabled = enabled
        bind.etCode.isEnabled = enabled
        // While loading, the back button and outside taps cannot dismiss the sheet.
        isCancelable = enabled
    }

    companion object {
        /** Formats an 8-character Asmo ID as XXXX-XXXX, or returns null when it is not valid. */
        @JvmStatic
        fun normalizeAsmoId(input: String): String? {
            // Every hyphen is removed before matching and lowercase letters are not converted.
            // "A-B12-CD34" becomes "AB12-CD34", while "ab12cd34" returns null.
            val compact = input.replace("-", "")
            val pattern = Pattern.compile("^[A-Z0-9]{8}$")
            if (!pattern.matcher(compact).matches()) {
                return null
            }
            val head = compact.substring(0, 4)
            val tail = compact.substring(4)
            return "$head-$tail"
        }
    }
}
