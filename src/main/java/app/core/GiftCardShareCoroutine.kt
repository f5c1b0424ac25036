/*
 * Runs one of four suspendable jobs, chosen by variant, inside a single suspend-lambda class. Each
 * secondary constructor fixes the variant and places its arguments into the shared slots. Variants
 * 0 and 1 hand work to br0, and variant 1 wraps the result into an o33. Variant 2 fetches a gift
 * card, checks that it may be shared, optionally prepares an image, then opens the share flow and
 * clears the sheet's busy state. Variant 3 marks a gift as shared, brings GiftCardsRepository up
 * to date and finishes the broadcast's PendingResult. The label field records which suspending
 * call is pending, so a resume re-enters invokeSuspend and picks up that call's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.core

import app.core.az2
import app.core.br0
import app.core.fw1
import app.core.hh0
import app.core.j60
import app.core.j72
import app.core.m61
import app.core.o33
import app.core.oy
import app.core.qd1
import app.core.vq0
import app.core.xr0
import android.content.BroadcastReceiver
import android.net.Uri
import android.util.Log
import android.view.View
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftInviteLogic
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.GiftCardResponse
import com.dalrinia.vpn.subscription.GiftCardShareResponse
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.ui.gift.GiftShareChosenReceiver
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

/**
 * Suspend lambda shared by several call sites; [variant] selects which body runs.
 * The slots hold the captured values, and in variant 2 also the locals saved across a suspension.
 */
class GiftCardShareCoroutine private constructor(
    val variant: Int,
    var first: Any?,
    val second: Any?,
    var third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Resumption state: 0 means not started, and each body sets it just before a suspending call
     * so that the next invokeSuspend knows whose result it holds; any value a variant does not
     * expect throws IllegalStateException.
     */
    var label: Int = 0

    /**
     * Variant 2: giftId lands in seventh and code in sixth, while first and third start null and
     * are filled with the card and share text only when the image step suspends.
     */
    constructor(
        completion: Continuation<Any?>?,
        sheet: GiftCardBottomSheet,
        code: String,
        accountId: String,
        accountToken: String,
        giftId: String
    ) : this(2, null, sheet, null, accountId, accountToken, code, giftId, completion)

    /**
     * Variant 1: slot order differs from argument order, with cacheKey in second, options in
     * third, request in fourth, data in fifth, placeholder in sixth and listener in seventh.
     */
    constructor(
        engine: br0,
        request: qd1,
        data: Any?,
        options: j72,
        listener: xr0,
        cacheKey: fw1,
        placeholder: oy?,
        completion: Continuation<Any?>?
    ) : this(1, engine, cacheKey, options, request, data, placeholder, listener, completion)

    /**
     * Variant 0 keeps the Ref holders themselves, so the elements are read when the body runs and
     * reflect any assignment made to the refs after construction.
     */
    constructor(
        engine: br0,
        fetchedRef: Ref.ObjectRef<az2>,
        componentsRef: Ref.ObjectRef<j60>,
        request: qd1,
        data: Any?,
        optionsRef: Ref.ObjectRef<j72>,
        listener: xr0,
        completion: Continuation<Any?>?
    ) : this(0, engine, componentsRef, fetchedRef, request, data, optionsRef, listener, completion)

    /**
     * Variant 3: senderName may be null, and a null sender name turns off the retry taken on the
     * sender_name_invalid error.
     */
    constructor(
        senderName: String?,
        receiver: GiftShareChosenReceiver,
        giftId: String,
        code: String,
        accountId: String,
        accountToken: String,
        pendingResult: BroadcastReceiver.PendingResult,
        completion: Continuation<Any?>?
    ) : this(3, senderName, giftId, receiver, accountId, accountToken, code, pendingResult, completion)

    /**
     * Ignores value and copies the variant and the current slot contents into a new instance whose
     * label is 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return GiftCardShareCoroutine(
            variant, first, second, third, fourth, fifth, sixth, seventh,
            completion as Continuation<Any?>
        ) as Continuation<Unit>
    }

    /**
     * The first argument is not used; a new instance is created and started with a successful Unit
     * result.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value, completion as Continuation<*>) as GiftCardShareCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (variant) {
            0 -> {
                // Variant 0 has a single suspension point, so a resume with label 1 just returns
                // or rethrows br0.a's outcome.
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return result.getOrThrow()
                }
                result.getOrThrow()
                val engine = first as br0
                val fetched = (third as Ref.ObjectRef<*>).element as az2
                val components = (second as Ref.ObjectRef<*>).element as j60
                val request = fourth as qd1
                val options = (sixth as Ref.ObjectRef<*>).element as j72
                val listener = seventh as xr0
                label = 1
                // The call's return value is passed straight back; if it is COROUTINE_SUSPENDED
                // the caller suspends, and the later resume takes the label 1 branch.
                return br0.a(engine, fetched, components, request, fifth, options, listener, this)
            }
            1 -> {
                val executed: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume, the value produced by br0.b arrives here and flows into the same
                    // post-processing as the direct path.
                    executed = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val engine = first as br0
                    val request = fourth as qd1
                    val options = third as j72
                    val listener = seventh as xr0
                    label = 1
                    executed = br0.b(engine, request, fifth, options, listener, this)
                    if (executed === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                val execution = executed as vq0
                val callbacks = (first as br0).b
                // Registers the component callbacks once, or shuts down when the loader is gone
                synchronized(callbacks) {
                    val loader = callbacks.U.get()
                    if (loader != null) {
                        if (callbacks.V == null) {
                            val context = loader.a.a
                            callbacks.V = context
                            context.registerComponentCallbacks(callbacks)
                        }
                    } else {
                        callbacks.a()
                    }
                }
                // d.m answers whether the execution was stored under the key; only when it returns
                // true is the cache key passed on to o33, otherwise null is passed.
                val cached = (first as br0).d.m(second as fw1, fourth as qd1, execution)
                // The final o33 flag is true only when a placeholder exists and its V is set, so a
                // null placeholder gives false.
                val placeholder = sixth as oy?
                return o33(
                    execution.a,
                    fourth as qd1,
                    execution.c,
                    if (cached) second as fw1 else null,
                    execution.d,
                    execution.b,
                    placeholder != null && placeholder.V
                )
            }
            2 -> {
                val code = sixth as String
                val sheet = second as GiftCardBottomSheet
                // Labels 1 and 2 skip the check here because their result belongs to the suspended
                // call and is unwrapped, with any failure thrown, where it is used below.
                when (label) {
                    0 -> result.getOrThrow()
                    1, 2 -> Unit
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Any throw, cancellation included, clears the busy state before propagating, and
                // every return@share exit reaches the setBusy(false) after the block; returning
                // COROUTINE_SUSPENDED leaves the sheet busy until the resume finishes.
                try {
                    run share@{
                        val card: GiftCard
                        var shareText: String?
                        val uri: Uri?
                        if (label == 2) {
                            // Resumed after the share image was prepared
                            card = first as GiftCard
                            shareText = third as String
                            uri = result.getOrThrow() as Uri?
                        } else {
                            // A CancellationException is rethrown before the general catch so that
                            // cancellation is never reported or shown as a share failure.
                            val fetched = try {
                                val response: Any?
                                if (label == 0) {
                                    // Built from giftId, code, accountId and accountToken in that
                                    // order.
                                    val task = GiftCardGetTask(seventh as String, code, fourth as String, fifth as String, null, 0)
                                    label = 1
                                    response = ServiceAccountFallback.withServiceAccountFallback("gift-card-get", task, this)
                                    if (response === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                                } else {
                                    response = result.getOrThrow()
                                }
                                (response as GiftCardResponse).card
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: GiftCardApiException) {
                                // API errors show their userMessage, while other exceptions are
                                // logged and get the generic error, which showError(null) selects.
                                Asmo360AnalyticsApi.reportGiftResult("share", e)
                                sheet.showError(e.userMessage)
                                return@share
                            } catch (e: Exception) {
                                Asmo360AnalyticsApi.reportGiftResult("share", e)
                                Log.w("GiftCardSheet", "share get failed: " + e.message)
                                sheet.showError(null)
                                return@share
                            }
                            // A response without a card counts as a failure and shows the generic
                            // error.
                            if (fetched == null) {
                                sheet.showError(null)
                                return@share
                            }
                            card = fetched
                            sheet.giftCard = card
                            // Invite kinds are gated by canInvite; other cards need canShare to be
                            // exactly true and isShared false, so a null canShare blocks sharing
                            // and shows the shared note.
                            val invite = GiftInviteLogic.INSTANCE.isInvite(card.kind)
                            if (invite && !GiftInviteLogic.INSTANCE.canInvite(card)) {
                                val view: View? = sheet.view
                                // The card is bound to the view first, if the view still exists,
                                // so the sheet shows the refreshed card state next to the error.
                                if (view != null) sheet.bindCard(view, card)
                                sheet.showError(null)
                                return@share
                            }
                            if (!invite && (card.canShare != true || card.isShared)) {
                                val view: View? = sheet.view
                                if (view != null) sheet.bindCard(view, card)
                                sheet.showError(sheet.resolveText(R.string.gift_sheet_shared_note, "sheetSharedNote"))
                                return@share
                            }
                            // Blank share text falls back to the URL; for example "   " becomes
                            // null and then card.url, and if that is also null or blank the check
                            // below shows the generic error.
                            shareText = card.shareText
                            if (shareText != null) {
                                if (shareText.isBlank()) shareText = null
                                if (shareText == null) shareText = card.url
                            } else {
                                shareText = card.url
                            }
                            if (shareText == null || shareText.isBlank()) {
                                sheet.showError(null)
                                return@share
                            }
                            // Invites are shared without an image; otherwise card and shareText
                            // are stored in first and third because locals do not survive
                            // suspension, and the label 2 branch restores them.
                            if (invite) {
                                uri = null
                            } else {
                                val task = GiftCardImageTask(sheet, card, null, 2)
                                first = card
                                third = shareText
                                label = 2
                                val prepared = m61.O(hh0.W, task, this)
                                if (prepared === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                                uri = prepared as Uri?
                            }
                        }
                        // Reached both directly and after resuming from the image step, with a
                        // null uri for invites.
                        GiftCardBottomSheet.shareGiftCard(
                            sheet, code, shareText, card.title, uri, fourth as String, fifth as String
                        )
                    }
                } catch (e: Throwable) {
                    sheet.setBusy(false)
                    throw e
                }
                sheet.setBusy(false)
                return Unit
            }
            else -> {
                val accountToken = fifth as String
                val accountId = fourth as String
                val code = sixth as String
                val pendingResult = seventh as BroadcastReceiver.PendingResult
                // Labels 3 and 4 are resumes after the retry or the refresh in the error paths, so
                // the block only checks their result and stops.
                when (label) {
                    0 -> result.getOrThrow()
                    1, 2, 3, 4 -> Unit
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    run mark@{
                        // The result is unwrapped so that a failure of the retry or of the
                        // error-path refresh is thrown and reaches the outer catch.
                        if (label == 3 || label == 4) {
                            result.getOrThrow()
                            return@mark
                        }
                        try {
                            val response: Any?
                            if (label == 0) {
                                val fallback = ServiceAccountFallback
                                val giftId = second as String
                                val senderName = first as String?
                                val v = GiftCardShareTask(giftId, code, accountId, accountToken, senderName, null)
                                label = 1
                                response = fallback.withServiceAccountFallback("gift-card-share", v, this)
                                if (response === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                            } else {
                                // Label 2 is the resume after the refresh done because the
                                // response had no card, so nothing is left to process.
                                if (label == 2) {
                                    result.getOrThrow()
                                    return@mark
                                }
                                response = result.getOrThrow()
                            }
                            val shareResponse = response as GiftCardShareResponse
                            // Success is reported before the repository changes, using the
                            // returned card when there is one, otherwise a full refresh.
                            Asmo360AnalyticsApi.reportGiftResult("share")
                            val card = shareResponse.card
                            if (card != null) {
                                GiftCardsRepository.update(card)
                            } else {
                                label = 2
                                if (GiftCardsRepository.refresh(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                            }
                        } catch (e: GiftCardApiException) {
                            // Retried only when a sender name was supplied; sendGiftShareMark
                            // receives no sender name, so the second attempt goes without it.
                            if (e.errorCode == "sender_name_invalid" && (first as String?) != null) {
                                val receiver = third as GiftShareChosenReceiver
                                val giftId = second as String
                                label = 3
                                if (GiftShareChosenReceiver.sendGiftShareMark(receiver, giftId, code, accountId, accountToken, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            } else {
                                // Any other API error is reported, logged with its HTTP and error
                                // codes, and followed by a repository refresh.
                                Asmo360AnalyticsApi.reportGiftResult("share", e)
                                Log.w("GiftShareChosen", "share mark " + e.httpCode + " " + e.errorCode)
                                label = 4
                                if (GiftCardsRepository.refresh(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                            }
                        } catch (e: Exception) {
                            // Other exceptions are only reported and logged, with no refresh, and
                            // the block then ends normally.
                            Asmo360AnalyticsApi.reportGiftResult("share", e)
                            Log.w("GiftShareChosen", "share mark failed: " + e.message)
                        }
                    }
                } catch (e: Throwable) {
                    // finish runs on a throw and after normal completion, but not on a suspended
                    // return, so the broadcast stays pending until the work ends.
                    pendingResult.finish()
                    throw e
                }
                pendingResult.finish()
                return Unit
            }
        }
    }
}
