package com.dalrinia.vpn.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat as ContextCompatPermission
import androidx.core.content.ContextCompat as DrawableLoader
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.core.AccountLinkBinding
import app.core.AccountLinkClickListener
import app.core.AccountLinkResultHandler
import app.core.AccountLinkTask
import app.core.AppHeaderBinding
import app.core.DeviceIds
import app.core.SuspendTask
import app.core.ToastHelper2
import app.core.ViewActionRunnable
import app.core.VpnTunnelHelper
import app.core.applyEdgeToEdge
import com.dalrinia.vpn.handler.PendingGiftCode
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

/**
 * Account linking screen — link Google, Telegram or an account ID, or merge accounts with a code.
 */
class AccountLinkActivity : AppCompatActivity() {

    /**
     * copyMergeCode takes the activity as a parameter, so it can only reach the activity's public
     * members.
     */
    companion object {

        /** Copy the current merge code to clipboard (with sensitive flag). */
        fun copyMergeCode(activity: AccountLinkActivity) {
            // Without a code it returns before touching the clipboard or showing a toast;
            // mergeCode is only set by a successful generateLinkQr.
            val code = activity.mergeCode ?: return
            val clipboard = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
            // "merge_code" is only the clip's label; the clipboard content is the code itself.
            val clip = android.content.ClipData.newPlainText("merge_code", code)
            // Mark as sensitive — Android 13+ hides content from clipboard preview
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Both branches write the same boolean sensitive-content extra on the clip
                // description; they differ only in how the key is spelled.
                clip.description.extras = android.os.PersistableBundle().apply {
                    putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            } else {
                clip.description.extras = android.os.PersistableBundle().apply {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
            }
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, R.string.account_link_code_copied, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Views ───────────────────────────────────────────────────────────
    lateinit var binding: AccountLinkBinding

    /**
     * Holds the short code from the last successful generateLinkQr, or the token when the short
     * code is empty; it stays null until then.
     */
    var mergeCode: String? = null
    /**
     * Makes handleDeepLink a no-op after it has processed one callback; onNewIntent resets it
     * before handling each new intent.
     */
    var handledDeepLink = false


    // ── Activity result launchers ───────────────────────────────────────
    val googleLinkLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), AccountLinkResultHandler(this, 0)::onActivityResult)

    /**
     * Launchers are registered as property initializers, so they exist before the activity is
     * started, which registerForActivityResult requires. Each one routes to an
     * AccountLinkResultHandler with its own integer selector.
     */
    val scanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), AccountLinkResultHandler(this, 1)::onActivityResult)

    /**
     * launchScanner uses this launcher when the CAMERA permission is not yet granted.
     */
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), AccountLinkResultHandler(this, 2)::onActivityResult)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window, which shows merge
        // codes and QR images.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // The view is inflated without a parent and later cast to LinearLayout, so the layout's
        // root must be a LinearLayout or the cast throws.
        val view = layoutInflater.inflate(R.layout.activity_account_link, null, false)

        // Look up a required child of the inflated layout; a missing one is a layout error.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        AppHeaderBinding.bind(requireChild<View>(R.id.appHeader))
        val btnBack = requireChild<ImageView>(R.id.btnBack)
        val btnCopyCode = requireChild<MaterialButton>(R.id.btnCopyCode)
        val btnEnterCode = requireChild<MaterialButton>(R.id.btnEnterCode)
        val btnGetCode = requireChild<MaterialButton>(R.id.btnGetCode)
        val btnLinkAsmoId = requireChild<TextView>(R.id.btnLinkAsmoId)
        val btnLinkGoogle = requireChild<TextView>(R.id.btnLinkGoogle)
        val btnLinkTelegram = requireChild<TextView>(R.id.btnLinkTelegram)
        val btnMerge = requireChild<MaterialButton>(R.id.btnMerge)
        val btnScanQr = requireChild<MaterialButton>(R.id.btnScanQr)
        val cardEnterCode = requireChild<MaterialCardView>(R.id.cardEnterCode)
        val cardQrDisplay = requireChild<MaterialCardView>(R.id.cardQrDisplay)
        val etCode = requireChild<TextInputEditText>(R.id.etCode)
        // Views looked up without keeping the result still go through requireChild, so a layout
        // missing them fails here with an exception naming the resource.
        requireChild<ImageView>(R.id.ivAppleCheck)
        val ivAsmoIdCheck = requireChild<ImageView>(R.id.ivAsmoIdCheck)
        val ivGoogleCheck = requireChild<ImageView>(R.id.ivGoogleCheck)
        val ivInfoExpand = requireChild<ImageView>(R.id.ivInfoExpand)
        val ivQrCode = requireChild<ImageView>(R.id.ivQrCode)
        val ivTelegramCheck = requireChild<ImageView>(R.id.ivTelegramCheck)
        requireChild<LinearLayout>(R.id.layoutAppleRow)
        requireChild<LinearLayout>(R.id.layoutAsmoIdAccount)
        requireChild<LinearLayout>(R.id.layoutGoogleAccount)
        val layoutInfoContent = requireChild<LinearLayout>(R.id.layoutInfoContent)
        val layoutInfoHeader = requireChild<LinearLayout>(R.id.layoutInfoHeader)
        val progressMerge = requireChild<ProgressBar>(R.id.progressMerge)
        val progressQr = requireChild<ProgressBar>(R.id.progressQr)
        requireChild<TextView>(R.id.tvAppleStatus)
        val tvAsmoIdEmail = requireChild<TextView>(R.id.tvAsmoIdEmail)
        requireChild<TextView>(R.id.tvCodeExpiry)
        val tvDeviceId = requireChild<TextView>(R.id.tvDeviceId)
        val tvGoogleEmail = requireChild<TextView>(R.id.tvGoogleEmail)
        val tvMergeResult = requireChild<TextView>(R.id.tvMergeResult)
        val tvShortCode = requireChild<TextView>(R.id.tvShortCode)
        val tvTelegramStatus = requireChild<TextView>(R.id.tvTelegramStatus)

        // The arguments are positional, so their order must match AccountLinkBinding's constructor
        // exactly.
        binding = AccountLinkBinding(
            view as LinearLayout, btnBack, btnCopyCode, btnEnterCode, btnGetCode,
            btnLinkAsmoId, btnLinkGoogle, btnLinkTelegram, btnMerge, btnScanQr,
            cardEnterCode, cardQrDisplay, etCode, ivAsmoIdCheck, ivGoogleCheck,
            ivInfoExpand, ivQrCode, ivTelegramCheck, layoutInfoContent, layoutInfoHeader,
            progressMerge, progressQr, tvAsmoIdEmail, tvDeviceId, tvGoogleEmail,
            tvMergeResult, tvShortCode, tvTelegramStatus
        )
        setContentView(binding.root)


        binding.btnBack.setOnClickListener(AccountLinkClickListener(this, 3))
        // applyEdgeToEdge gets the header through findViewById, which only finds it after
        // setContentView.
        applyEdgeToEdge(this, findViewById<View>(R.id.appHeader))
        // ── Init state ──────────────────────────────────────────────────
        SubscriptionManager.getInstance(this)
        // The Google row starts out as not linked; in this file only a successful handleDeepLink
        // switches it to the linked state.
        binding.tvGoogleEmail.text = "Google: ${getString(R.string.account_link_not_linked)}"
        binding.ivGoogleCheck.visibility = View.GONE
        binding.btnLinkGoogle.visibility = View.VISIBLE

        val deviceId = DeviceIds.shortId(this)
        // At most eight characters are shown. For example, a short id of "a1b2c3d4e5" gives
        // "Device: a1b2c3d4...", and null gives "Device: ----...".
        binding.tvDeviceId.text = "Device: ${deviceId?.take(8) ?: "----"}..."

        // ── Info section toggle ─────────────────────────────────────────
        binding.layoutInfoHeader.setOnClickListener(AccountLinkClickListener(this, 0))

        // ── Listeners ───────────────────────────────────────────────────
        binding.btnLinkGoogle.setOnClickListener(AccountLinkClickListener(this, 1))
        binding.btnLinkAsmoId.setOnClickListener(AccountLinkClickListener(this, 2))
        binding.btnLinkTelegram.setOnClickListener(AccountLinkClickListener(this, 9))
        binding.btnGetCode.setOnClickListener(AccountLinkClickListener(this, 4))
        binding.btnEnterCode.setOnClickListener(AccountLinkClickListener(this, 5))
        binding.btnCopyCode.setOnClickListener(AccountLinkClickListener(this, 6))
        binding.btnScanQr.setOnClickListener(AccountLinkClickListener(this, 7))
        binding.btnMerge.setOnClickListener(AccountLinkClickListener(this, 8))

        // ── Initial fetch + deep link ───────────────────────────────────
        fetchMergeCode()
        // The deep link is handled only on a fresh create, so a recreation such as a rotation does
        // not replay its toasts.
        if (savedInstanceState == null) handleDeepLink(intent)
        VpnTunnelHelper.configureActivityUi(this)

        // ── Launch extras: prefilled code or camera start ───────────────
        if (savedInstanceState == null) {
            // Precedence: a non-blank prefill code opens entry filled in; otherwise the camera
            // flag starts the scanner; otherwise a blank prefill extra opens empty entry.
            val prefillCode = intent?.getStringExtra("com.dalrinia.vpn.extra.PREFILL_CODE")
            if (!prefillCode.isNullOrBlank()) {
                showCodeEntry()
                binding.etCode.setText(prefillCode)
                // Puts the cursor after the text; for "ABC123" the selection is 6.
                binding.etCode.setSelection(binding.etCode.text?.length ?: 0)
            } else if (intent?.getBooleanExtra("com.dalrinia.vpn.extra.START_CAMERA", false) == true) {
                // The runnable is posted on the root view with a 450 ms delay instead of running
                // inside onCreate.
                binding.root.postDelayed(ViewActionRunnable(this, 0), 450)
            } else if (intent?.hasExtra("com.dalrinia.vpn.extra.PREFILL_CODE") == true) {
                // Extra present but blank — show code entry directly
                showCodeEntry()
            }
        }
    }

    /**
     * Forces fontScale to 1.0 so text sizes ignore the system font setting. For example, 1.3
     * becomes a context with 1.0. The configuration is copied so the incoming one is not mutated.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // Ignore the system font-scale setting.
        val config = newBase.resources.configuration
        val ctx = if (config.fontScale != 1.0f) {
            val fixed = Configuration(config)
            fixed.fontScale = 1.0f
            newBase.createConfigurationContext(fixed)
        } else newBase
        super.attachBaseContext(ctx)
    }

    /**
     * Resetting the flag lets a new callback be processed after an earlier one already set it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handledDeepLink = false
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Repeats the fetch whenever the screen returns to the foreground, for example after
        // coming back from an external sign-in.
        fetchMergeCode()
    }

    /** Show the code entry card and focus the code field. */
    fun showCodeEntry() {
        binding.cardEnterCode.visibility = View.VISIBLE
        binding.etCode.requestFocus()
        // The runnable is posted after requestFocus, so it runs on a later pass of the main
        // thread.
        binding.etCode.post(ViewActionRunnable(this, 1))
    }

    /** Handle the dalrinia://account-linked callback once per intent. */
    fun handleDeepLink(intent: Intent?) {
        if (handledDeepLink || intent == null) return
        val data: Uri = intent.data ?: return
        if (data.scheme != "dalrinia" || data.host != "account-linked") return
        // Only the exact string "true" counts, so "1" or "TRUE" is read as false.
        val success = data.getQueryParameter("success") == "true"
        val provider = data.getQueryParameter("provider") ?: return
        val error = data.getQueryParameter("error")
        val email = data.getQueryParameter("email")
        val already = data.getQueryParameter("already") == "true"
        if (provider == "google") {
            if (success) {
                if (already) {
                    ToastHelper2.custom(
                        this,
                        getString(R.string.account_link_google_already),
                        DrawableLoader.getDrawable(this, R.drawable.ic_info_outline_white_24dp),
                        getColor(R.color.infoColor),
                        getColor(R.color.defaultTextColor),
                        Toast.LENGTH_LONG,
                        true
                    ).show()
                } else {
                    ToastHelper2.success(Toast.LENGTH_LONG, this, getString(R.string.account_link_google_linked)).show()
                }
                // Limit length and strip control characters before displaying
                val displayEmail = email?.let {
                    // The email is cut to 128 characters first, then stripped of control
                    // characters, so "x\ny" becomes "xy". A result that is blank becomes null, and
                    // the label keeps its current text.
                    Pattern.compile("[\\p{Cntrl}]").matcher(it.take(128)).replaceAll("")
                }?.takeUnless { it.isBlank() }
                fetchMergeCode()
                if (displayEmail != null) {
                    binding.tvGoogleEmail.text = "Google: $displayEmail"
                }
                binding.tvGoogleEmail.setTextColor(getColor(R.color.theme_fg))
                binding.ivGoogleCheck.visibility = View.VISIBLE
                binding.btnLinkGoogle.visibility = View.GONE
                // Asks SubscriptionManager to refresh after a successful link, alongside the
                // fetchMergeCode call above.
                SubscriptionManager.getInstance(this).forceRefreshAll()
            } else {
                // A null or unknown error falls through to the generic Google error message.
                val message = when (error) {
                    "already_linked" -> getString(R.string.account_link_google_error_taken)
                    "token_expired", "invalid_token" -> getString(R.string.account_link_code_invalid)
                    else -> getString(R.string.account_link_google_error)
                }
                ToastHelper2.error(Toast.LENGTH_LONG, this, message).show()
            }
        }
        handledDeepLink = true
    }

    /**
     * With no saved auth token it does nothing; otherwise it runs AccountLinkApi.refreshGoogleLink
     * in lifecycleScope, so the call is cancelled if the activity is destroyed.
     */
    fun fetchMergeCode() {
        val token = SubscriptionManager.getInstance(this).getAuthToken() ?: return
        lifecycleScope.launch {
            AccountLinkApi.refreshGoogleLink(this@AccountLinkActivity, token)
        }
    }

    /**
     * With no token it returns before any UI change; nothing in this method restores the progress
     * bar or the merge button afterwards.
     */
    fun submitMergeCode(code: String) {
        val token = SubscriptionManager.getInstance(this).getAuthToken() ?: return
        binding.progressMerge.visibility = View.VISIBLE
        binding.btnMerge.isEnabled = false
        binding.tvMergeResult.visibility = View.GONE
        lifecycleScope.launch {
            AccountLinkApi.redeemMergeCode(this@AccountLinkActivity, token, code)
        }
    }

    /** Merges the account behind a scanned merge link into this one; the outcome shows under the merge button. */
    fun mergeWithToken(mergeToken: String) {
        // Uses two tokens: the scanned mergeToken identifies the other account, and the stored
        // auth token identifies this one.
        val token = SubscriptionManager.getInstance(this).getAuthToken() ?: return
        binding.progressMerge.visibility = View.VISIBLE
        binding.btnMerge.isEnabled = false
        binding.tvMergeResult.visibility = View.GONE
        lifecycleScope.launch { AccountLinkTask(this@AccountLinkActivity, mergeToken, token).merge() }
    }

    /** Loads a fresh link code for another device and shows it as QR image and text. */
    suspend fun generateLinkQr(jwtToken: String) {
        // The views are touched after each withContext, so the caller must run this on the main
        // thread. The network call runs on IO and bitmap rendering on Default.
        try {
            val r = withContext(Dispatchers.IO) { com.dalrinia.vpn.subscription.ApiService.generateQrToken(jwtToken) }
            // An unsuccessful or empty response is turned into an exception, so it reaches the
            // same toast as a network failure.
            if (!r.success || r.qrData.isEmpty()) throw IllegalStateException("no link code")
            val bitmap = withContext(Dispatchers.Default) { SuspendTask(r, null, 0).invoke(null) as Bitmap }
            // An early return here still runs finally, which checks the same condition and so
            // leaves the views alone.
            if (isFinishing || isDestroyed) return
            // For example, with an empty shortCode and token "abc", mergeCode and the displayed
            // text both become "abc".
            mergeCode = r.shortCode.ifEmpty { r.token }
            binding.ivQrCode.setImageBitmap(bitmap)
            binding.ivQrCode.visibility = View.VISIBLE
            binding.tvShortCode.text = mergeCode
            binding.tvShortCode.visibility = View.VISIBLE
        } catch (e: Exception) {
            android.util.Log.w("AccountLink", "link code failed: ${e.message}")
            if (!isFinishing && !isDestroyed) ToastHelper2.error(Toast.LENGTH_SHORT, this, getString(R.string.account_link_error)).show()
        } finally {
            // Whether it succeeds or fails, this restores the progress spinner and the get-code
            // button while the activity is alive.
            if (!isFinishing && !isDestroyed) {
                binding.progressQr.visibility = View.GONE
                binding.btnGetCode.isEnabled = true
            }
        }
    }

    // ── Gift card handling ──────────────────────────────────────────────

    /**
     * Check if the input is a gift code, either as-is or inside a link.
     * If so, open the Gift Redeem bottom sheet (unless it is already shown).
     *
     * @return true if the input was handled as a gift code.
     */
    fun handleGiftCode(input: String): Boolean {
        // The trimmed input is tried as an exact gift code first; only input containing "://" is
        // then parsed as a hierarchical Uri. Any parse exception counts as not a gift code.
        val trimmed = input.trim()
        val giftCode = PendingGiftCode.INSTANCE.exactCode(trimmed) ?: if (trimmed.contains("://")) {
            try {
                Uri.parse(trimmed).takeIf { it.isHierarchical }?.let { PendingGiftCode.INSTANCE.fromUri(it) }
            } catch (e: Exception) {
                null
            }
        } else null
        if (giftCode == null) return false
        val fragmentManager = supportFragmentManager
        // The sheet is skipped after the state is saved, which avoids a fragment transaction
        // exception, or when one with the tag already exists. The method still returns true, so
        // the caller treats the input as handled.
        if (!fragmentManager.isStateSaved && fragmentManager.findFragmentByTag("GiftRedeemSheet") == null) {
            val sheet = GiftRedeemBottomSheet()
            sheet.arguments = Bundle().apply { putString("code", giftCode) }
            sheet.show(fragmentManager, "GiftRedeemSheet")
        }
        return true
    }

    /** Launch the QR scanner, or ask for camera permission first. */
    fun launchScanner() {
        // With the permission granted it opens the scanner directly; otherwise only the permission
        // request is made here.
        if (ContextCompatPermission.checkSelfPermission(
                this, android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(this, LinkCodeScannerActivity::class.java)
            scanLauncher.launch(intent)
        } else {
            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    // ── Confirm before linking ────────────────────────────────────────
    fun confirmLink(onConfirm: () -> Unit) {
        // onConfirm runs only from the positive button; cancel just closes the dialog. Without a
        // stored email, the "not linked" text is shown as the current account.
        val mgr = SubscriptionManager.getInstance(this)
        val currentEmail = mgr.getUserEmail() ?: getString(R.string.account_link_not_linked)
        val msg = "${getString(R.string.account_link_confirm_message)}\n\n" +
                "\u2022 ${getString(R.string.account_link_current_account)}: $currentEmail"
        AlertDialogBuilder(this)
            .setTitle(R.string.account_link_confirm_title)
            .setMessage(msg)
            .setPositiveButton(R.string.account_link_confirm_yes) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
