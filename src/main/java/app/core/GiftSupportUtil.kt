/*
 * Gathers loosely related helpers in one class that implements many small interfaces, several of
 * them as no-ops or fixed defaults. The only instance state is mode. It selects which JCA engine
 * createCryptoInstance builds, and bind and the secondary constructor choose its value. The
 * companion holds helpers that need no instance: bind checks a layout's required children,
 * findGiftCard does a cache-then-network card lookup, deleteSpanText removes whole spans around a
 * collapsed cursor, and hasVisibleDialog searches fragment trees for dialogs.
 */
package app.core

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Rect
import android.media.CamcorderProfile
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.GiftCardResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.nio.Buffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Provider
import java.util.concurrent.Executors
import javax.crypto.KeyAgreement
import kotlin.math.max
import kotlin.math.min

class GiftSupportUtil(@JvmField val mode: Int) : ValueHandler, CryptoFactory, SummaryProvider, DrawableFactory, IdleListener, InstanceSupplier, CallbackHolder, ListFactory, LayoutFactory, BufferCopier {

    /**
     * The config is ignored and mode is fixed at 26, which createCryptoInstance handles in its
     * message-digest branch.
     */
    constructor(config: ComponentConfig?) : this(26)

    override val valueType: Class<*>
        get() = ParcelFileDescriptor::class.java

    /**
     * The value must be a ParcelFileDescriptor, or the cast throws.
     */
    override fun closeValue(value: Any) {
        (value as ParcelFileDescriptor).close()
    }

    // The mode selects the engine type: 12 key agreement, 13 key pair generator, otherwise message digest
    override fun createCryptoInstance(
        name: String,
        provider: Provider?
    ): Any = when (mode) {
        // A null provider uses the platform's provider lookup by algorithm name. An unknown name
        // makes getInstance throw NoSuchAlgorithmException.
        12 -> if (provider == null) KeyAgreement.getInstance(name) else KeyAgreement.getInstance(name, provider)
        13 -> if (provider == null) KeyPairGenerator.getInstance(name) else KeyPairGenerator.getInstance(name, provider)
        else -> if (provider == null) MessageDigest.getInstance(name) else MessageDigest.getInstance(name, provider)
    }

    override fun createBackground(elevation: Float): PendingResult = ResultDefaults.EMPTY

    override fun newBounds(): Rect = Rect()

    override fun createLayoutParams(spec: LayoutSpec): SupportDatabase = LayoutHolder(
        spec.width,
        spec.height,
        spec.margin,
        spec.padding,
        spec.weight
    )

    override fun provideSummary(preference: Preference): CharSequence? {
        preference as EditTextPreference
        // A null or empty text shows the not_set string, and anything else is shown verbatim. The
        // preference must be an EditTextPreference, or the cast above throws.
        return if (TextUtils.isEmpty(preference.text)) preference.context.getString(R.string.not_set) else preference.text
    }

    /**
     * Every call creates a new single-thread executor, so each caller gets its own worker thread.
     */
    override fun get(): Any = ExecutorHolder(Executors.newSingleThreadExecutor())

    override fun onIdleChanged(newState: Int) {
    }

    // Copies the image's backing bytes, reusing the array when it covers the whole buffer
    override fun copyBuffer(
        source: Source,
        options: CopyOptions
    ): Source = ByteSource(((source.get() as AnimatedImage).content.loader as FrameSource).data.buffer.asReadOnlyBuffer().run {
        val byteArray: ByteArray
        val byteBuffer = this
        val slice = (when {
            byteBuffer.isReadOnly || !byteBuffer.hasArray() -> null
            else -> ByteSlice(
                byteBuffer.arrayOffset(),
                byteBuffer.limit(),
                byteBuffer.array()
            )
        })
        // The copy path reads through a fresh read-only view with its position set to 0. It
        // therefore takes bytes 0 until limit without moving the position of the buffer it came
        // from.
        if (slice == null || slice.offset != 0 || slice.limit != slice.array.size) byteArray = this.let {
                val buffer = it.asReadOnlyBuffer()
                val bytes = ByteArray(buffer.limit())
                (buffer as Buffer).position(0)
                buffer.get(bytes)
                bytes
            } else byteArray = byteBuffer.array()
        byteArray
    })

    /**
     * The file is opened read-only, and ParcelFileDescriptor.open throws FileNotFoundException if
     * it cannot be opened.
     */
    override fun openFileDescriptor(file: File): Any = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun attachActivity(activity: FragmentActivity) {
    }

    override fun createDefaultState(enabled: Boolean): PendingResult = ResultDefaults.EMPTY

    override fun currentValue(): Snapshot? = null

    override fun setListener(listener: Listener) {
    }

    override fun createList(): Any = ArrayList<Any>()

    override fun reset() {
    }

    override fun setCallback(callback: Callback?) {
    }

    override fun setResult(snapshot: Snapshot) {
    }

    @JvmName(name = "getCamcorderProfile")
    fun getCamcorderProfile(cameraId: Int, quality: Int): CamcorderProfile? {
        return CamcorderProfile.get(cameraId, quality)
    }

    @JvmName(name = "hasCamcorderProfile")
    fun hasCamcorderProfile(cameraId: Int, quality: Int): Boolean {
        return CamcorderProfile.hasProfile(cameraId, quality)
    }

    @JvmName(name = "getSigningSignatures")
    fun getSigningSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // getPackageInfo throws NameNotFoundException for a package that is not installed.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    // Pushes the new elevation into the card's background and recomputes the shadow padding
    fun applyElevation(host: CardHost, elevation: Float) {
        val background = host.background as RoundedBackground
        val view = host.cardView as CardView
        val useCompatPadding = view.useCompatPadding
        val preventCornerOverlap = view.preventCornerOverlap
        // The background is only updated, re-bounded and redrawn when elevation or either flag
        // actually changed, which avoids needless invalidation.
        if (elevation != background.padding || background.insetForPadding != useCompatPadding || background.insetForRadius != preventCornerOverlap) {
            background.padding = elevation
            background.insetForPadding = useCompatPadding
            background.insetForRadius = preventCornerOverlap
            background.updateBounds(null)
            background.invalidateSelf()
        }
        // Without compat padding the card reserves no room for the shadow.
        if (!view.useCompatPadding) {
            host.setShadowPadding(0, 0, 0, 0)
            return
        }
        // The background is read again after the update, so padding now equals the new elevation.
        val current = host.background as RoundedBackground
        val padding = current.padding
        val radius = current.radius
        // Results are rounded up, so an inset of 3.2 becomes 4 and is never smaller than the
        // computed shadow.
        val horizontal = Math.ceil(ShadowMetrics.horizontalPadding(padding, radius, view.preventCornerOverlap).toDouble()).toInt()
        val vertical = Math.ceil(ShadowMetrics.verticalPadding(padding, radius, view.preventCornerOverlap).toDouble()).toInt()
        host.setShadowPadding(horizontal, vertical, horizontal, vertical)
    }

    companion object {
        @JvmField
        var sharedInstance: GiftSupportUtil? = null

        @JvmStatic
        fun bind(view: View): GiftSupportUtil {
            // id tracks the view checked most recently, so the exception names the first missing
            // child. If bottomNavInner is present but vpnStatusBarInner is not, the message names
            // vpnStatusBarInner. The root must be a LinearLayout once the first child is found.
            var id = R.id.bottomNavInner
            if (ViewLookup.findChildViewById(view, R.id.bottomNavInner) as BottomNavigationView? != null) {
                view as LinearLayout
                id = R.id.vpnStatusBarInner
                if (ViewLookup.findChildViewById(view, R.id.vpnStatusBarInner) as VpnStatusBarView? != null) {
                    return GiftSupportUtil(27)
                }
            }
            val str = view.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $str")
        }

        @JvmStatic
        suspend fun findGiftCard(code: String): GiftCard? {
            var card = GiftCardsRepository.find(code)
            // The repository is asked first, and the network only when it has no card.
            if (card == null) {
                val token = SecureAuthStore.getToken()
                card = if (token != null) {
                    // A null or blank token skips the network call and yields null.
                    when (token.isBlank()) {
                        true -> null
                        else -> (ServiceAccountFallback.withServiceAccountFallback(
                            "gift-notice-card",
                            GiftCardRequest(token, 3, code, null)
                        ) as GiftCardResponse).card
                    }
                } else {
                    null
                }
            }
            return card
        }

        @JvmStatic
        fun deleteSpanText(editor: BatchEditor, editable: Editable?, beforeLength: Int, afterLength: Int, delEntireChars: Boolean): Boolean {
            // The helper returns false and deletes nothing for a null editable or negative
            // lengths.
            if (editable == null || beforeLength < 0 || afterLength < 0) return false
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // It only acts on a collapsed cursor; a range selection or no selection returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) return false
            var selectionStart2 = -1
            var selectionEnd2 = -1
            if (delEntireChars) {
                // Step back by code points; a broken surrogate pair leaves the result at -1
                val maxC = max(beforeLength, 0)
                var b: Boolean = false
                val edit = editable
                val len = edit.length
                var pos = selectionStart
                if (pos >= 0 && len >= pos && maxC >= 0) {
                    var count = maxC
                    while (true) {
                        if (count == 0) {
                            selectionStart2 = pos
                            break
                        }
                        // Example: for the text "a", high, low, "b" with the cursor at 4 and
                        // beforeLength 2, "b" uses one count, the low surrogate sets b, and the
                        // high surrogate uses the second. The next pass stores 1.
                        pos--
                        if (pos < 0) {
                            // Running off the start with counts left clamps to 0, unless the walk
                            // is mid-pair.
                            if (!b) {
                                selectionStart2 = 0
                            }
                            break
                        }
                        val char = edit[pos]
                        if (b) {
                            if (!Character.isHighSurrogate(char)) {
                                break
                            }
                            b = false
                            count--
                            continue
                        }
                        if (!Character.isSurrogate(char)) {
                            count--
                            continue
                        }
                        if (Character.isHighSurrogate(char)) {
                            break
                        }
                        b = true
                    }
                }
                // Step forward by code points the same way
                val maxN1 = max(afterLength, 0)
                val maxN2 = editable.length
                pos = selectionEnd
                b = false
                if (pos >= 0 && maxN2 >= pos && maxN1 >= 0) {
                    var count = maxN1
                    while (true) {
                        if (count == 0) {
                            selectionEnd2 = pos
                            break
                        }
                        // At the end of the text the result clamps to its length, unless a high
                        // surrogate is still waiting for its low half, which leaves it at -1.
                        if (pos >= maxN2) {
                            if (!b) {
                                selectionEnd2 = maxN2
                            }
                            break
                        }
                        val char = editable[pos]
                        if (b) {
                            if (!Character.isLowSurrogate(char)) {
                                break
                            }
                            b = false
                            count--; pos++
                            continue
                        }
                        if (!Character.isSurrogate(char)) {
                            count--; pos++
                            continue
                        }
                        if (Character.isLowSurrogate(char)) {
                            break
                        }
                        b = true
                        pos++
                    }
                }
                // Any broken pair found in either direction cancels the whole deletion.
                if (selectionStart2 == -1 || selectionEnd2 == -1) return false
            } else {
                // Without code-point stepping the bounds are counted in chars and clamped to the
                // text.
                selectionStart2 = max(selectionStart - beforeLength, 0)
                selectionEnd2 = min(selectionEnd + afterLength, editable.length)
            }
            // This finds DeletableSpan instances that overlap the computed range.
            val spans = editable.getSpans(selectionStart2, selectionEnd2, DeletableSpan::class.java)
            if (spans == null || spans.isEmpty()) return false
            var start = selectionStart2
            var end = selectionEnd2
            spans.forEach {
                val spanStart = editable.getSpanStart(it)
                val spanEnd = editable.getSpanEnd(it)
                // The range is widened to cover each overlapping span entirely. For a span over
                // 2..6 with the cursor at 4 and beforeLength 1, the range 3..4 becomes 2..6, so a
                // span is never cut partway.
                start = min(spanStart, start)
                end = max(spanEnd, end)
            }
            val maxStart = max(start, 0)
            val min = min(end, editable.length)
            // The deletion is wrapped in a batch edit so it is applied as one change.
            editor.beginBatchEdit()
            editable.delete(maxStart, min)
            editor.endBatchEdit()
            return true
        }

        @JvmStatic
        fun hasVisibleDialog(fm: FragmentManager): Boolean {
            val fragments = fm.fragments
            if (!fragments.isNullOrEmpty()) {
                for (fragment in fragments) {
                    // The search returns true at the first DialogFragment, or at an added fragment
                    // whose child fragment manager has one at any depth. Fragments that are not
                    // added are not searched.
                    if (fragment !is DialogFragment && (!fragment.isAdded || !hasVisibleDialog(fragment.childFragmentManager))) continue
                    return true
                }
            }
            return false
        }
    }
}
