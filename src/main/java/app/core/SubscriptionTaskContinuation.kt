/*
 * Holds ten coroutine bodies in one class. Each constructor fixes variant and fills the four
 * untyped slots first, second, third and fourth. create copies those slots into a fresh instance,
 * and for variants 3, 5 and 7 it also stores the incoming value in a slot. invoke always calls
 * create and runs invokeSuspend on the new instance, so the caller's object is never resumed
 * directly. invokeSuspend switches on variant and then on label: each body stores label before a
 * suspending call, returns the COROUTINE_SUSPENDED marker when that call suspends, and continues
 * from the stored point when resumed with the call's result. The bodies cover an auth request,
 * constraint-tracking and foreground-info steps for WorkManager workers, gift card loading,
 * statistics fetching, a two-part fetch and a block run between calls on a lock.
 */
package app.core

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.GiftNotice
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.StatisticsFragment
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

// Несколько тел корутин в одном классе; variant выбирает, какое из них выполняется.
class SubscriptionTaskContinuation : a53, w21 {
    /**
     * The suspension point to resume at. 0 means the body has not started. Each branch accepts
     * only the values it sets itself (1, or 1 and 2), and any other value throws
     * IllegalStateException.
     */
    @JvmField var label: Int = 0
    /**
     * Selects the body in create and invokeSuspend. Values 0 to 8 each have their own branch, and
     * every other value falls to the else branch, which create rebuilds with variant 9.
     */
    @JvmField val variant: Int
    /**
     * The four slots change meaning with variant. For example, variant 8 keeps the fragment in
     * first, the subscription id in second, the item in third and the gk2 holder in fourth.
     * Variants 5 and 6 also overwrite slots while suspended, to carry values across resumption.
     */
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null
    @JvmField var second: Any? = null
    @JvmField var first: Any? = null

    /**
     * Builds variant 7. host, target and block go to second, third and fourth, and first stays
     * null until create stores the incoming value there.
     */
    constructor(host: tm1?, target: rm1?, block: w21?, completion: ra0?) : super(2, completion) {
        variant = 7
        second = host
        third = target
        // The cast to a53? throws ClassCastException for a non-null block that is not also an a53.
        fourth = block as a53?
    }

    /**
     * Gives each invoke its own instance, with label 0, for the same variant. A slot holding a
     * non-null value of the wrong type makes the matching cast throw ClassCastException.
     */
    override fun create(value: Any?, completion: ra0?): ra0 {
        when (variant) {
            0 -> return SubscriptionTaskContinuation(
                first as Asmo360IdSheet?, second as String?, third as String?, fourth as String?, completion, 0,
            )

            1 -> return SubscriptionTaskContinuation(
                first as ad1?, second as hr3?, third as AtomicInteger?, fourth as pp1?, completion, 1,
            )

            2 -> return SubscriptionTaskContinuation(
                first as ConstraintTrackingWorker?, second as vp1?, third as ad1?, fourth as hr3?, completion, 2,
            )

            3 -> {
                val continuation = SubscriptionTaskContinuation(
                    second as WorkDatabase_Impl?, third as Array<String>?, fourth as ir3?, completion,
                )
                // invokeSuspend reads this slot as the mx0 collector that it passes to vb0.
                continuation.first = value
                return continuation
            }

            // Token and activity are passed in the variant-4 constructor's order, which puts them
            // back into second and first.
            4 -> return SubscriptionTaskContinuation(
                second as String?, first as FragmentActivity?, third as String?, fourth as GiftNotice?, completion,
            )

            5 -> {
                val continuation = SubscriptionTaskContinuation(second as String?, completion)
                // Variant 5 reads fourth as the ob0 that both m61.b calls receive.
                continuation.fourth = value
                return continuation
            }

            // The lock and block stay in third and fourth through the variant-6 constructor.
            6 -> return SubscriptionTaskContinuation(third as m12?, fourth as a53? as w21?, completion)

            7 -> {
                val continuation = SubscriptionTaskContinuation(
                    second as tm1?, third as rm1?, fourth as a53? as w21?, completion,
                )
                // Variant 7 reads first as the ob0 passed into the or body.
                continuation.first = value
                return continuation
            }

            // The arguments are reordered to fit the variant-8 constructor, whose parameter order
            // differs from its slot order.
            8 -> return SubscriptionTaskContinuation(
                first as StatisticsFragment?, third as SubscriptionItem?, second as String?, fourth as gk2?, completion,
            )

            else -> return SubscriptionTaskContinuation(
                first as vp1?, second as hr3?, third as dz0?, fourth as Context?, completion, 9,
            )
        }
    }

    /**
     * Casts value to the type each variant expects (mx0 for variant 3, ob0 for all others), builds
     * a new instance with create, and starts it with re3.a as the initial result.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        when (variant) {
            0 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            1 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            2 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            3 -> return (create(value as mx0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            4 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            5 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            6 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            7 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            8 -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
            else -> return (create(value as ob0?, completion as ra0?) as SubscriptionTaskContinuation).invokeSuspend(re3.a)
        }
    }

    /**
     * unitResult starts as re3.a, and most bodies return it once they finish. card is used only by
     * variant 4, and outcome only by variants 4 and 8.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var card: GiftCard? = null
        var outcome: Any? = null
        var unitResult: Any? = re3.a
        when (variant) {
            // Variant 0 sends an auth request built from the three strings and hands the response
            // to the sheet. Any failure turns loading off and shows a long toast instead.
            0 -> {
                val sheet = first as Asmo360IdSheet
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    // On first entry ad4.U(result) runs before the try, so anything it throws
                    // bypasses the toast handlers.
                    ad4.U(result)
                }
                try {
                    val response: Any?
                    if (state != 0) {
                        // On resumption ad4.U(result) runs inside the try, so anything it throws
                        // reaches the handlers below.
                        ad4.U(result)
                        response = result
                    } else {
                        val request = AuthRequestTask(second as String?, third as String?, fourth as String?, null, 0)
                        // label is set before the call so that resuming with the response takes
                        // the state-1 path.
                        label = 1
                        response = m61.O(hh0.W, request, this)
                        if (response === suspended) {
                            return suspended
                        }
                    }
                    // On success the body neither calls setLoading nor shows a toast, so the
                    // response is left entirely to deliverAuthResponse.
                    Asmo360IdSheet.deliverAuthResponse(sheet, response as AuthResponse?)
                    return unitResult
                } catch (e: HttpException) {
                    sheet.setLoading(false)
                    val errorCode = e.errorCode
                    val msg: String
                    // The error codes are checked before the HTTP status. For example, a 401
                    // carrying MERGE_BLOCKED shows the frozen-account text, not the wrong-login
                    // text.
                    if (errorCode == "MERGE_AFFILIATE_CONFLICT") {
                        msg = sheet.getString(R.string.account_link_error_affiliate)
                    } else if (errorCode == "MERGE_BLOCKED") {
                        msg = sheet.getString(R.string.account_link_error_frozen)
                    } else if (e.code == 401) {
                        msg = sheet.getString(R.string.auth_asmoid_login_wrong)
                    } else {
                        // The generic auth error text is used only when the exception has no
                        // message.
                        msg = e.message ?: sheet.getString(R.string.auth_generic_error)
                    }
                    ToastFactory.make(Toast.LENGTH_LONG, sheet.requireContext(), msg).show()
                    return unitResult
                } catch (e: Exception) {
                    sheet.setLoading(false)
                    val context = sheet.requireContext()
                    val message = e.message ?: sheet.getString(R.string.auth_generic_error)
                    ToastFactory.make(Toast.LENGTH_LONG, context, message).show()
                    return unitResult
                }
            }

            // Variant 1 stores the numeric result of q90.a for the tracker and spec into the
            // shared AtomicInteger, then calls cancel(true) on the pp1 in fourth.
            1 -> {
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                val count: Any?
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ad4.U(result)
                    count = result
                } else {
                    ad4.U(result)
                    val tracker = first as ad1?
                    val spec = second as hr3?
                    label = 1
                    count = q90.a(tracker, spec, this)
                    if (count === suspended) {
                        return suspended
                    }
                }
                // The result must be a Number, and toInt keeps only the low 32 bits of a Long. For
                // example, 4294967297 becomes 1.
                val intValue = (count as Number).toInt()
                (third as AtomicInteger).set(intValue)
                (fourth as pp1).cancel(true)
                return unitResult
            }

            // Variant 2 returns whatever ConstraintTrackingWorker.a returns, the marker included,
            // so nothing runs after the call and the state-1 path just passes the result on.
            2 -> {
                var stepResult: Any? = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ad4.U(result)
                    stepResult = result
                } else {
                    ad4.U(result)
                    val worker = first as ConstraintTrackingWorker?
                    val delegate = second as vp1?
                    val tracker = third as ad1?
                    val spec = fourth as hr3?
                    label = 1
                    val started = ConstraintTrackingWorker.a(worker, delegate, tracker, spec, this)
                    // stepResult already holds the marker, so this leaves it equal to started in
                    // every case.
                    if (started !== stepResult) {
                        stepResult = started
                    }
                }
                return stepResult
            }

            // Variant 3 builds a vb0 from the database, the collector in first, the table names
            // and the callback, then runs it through uq3.m. It returns re3.a once done, or the
            // marker while suspended.
            3 -> {
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ad4.U(result)
                } else {
                    ad4.U(result)
                    val collector = first as mx0?
                    val task = vb0(
                        second as WorkDatabase_Impl?, collector, third as Array<String>?, fourth as ir3?, null, 0,
                    )
                    label = 1
                    // The marker goes out through unitResult, so both the suspended and the
                    // completed paths share the single return below.
                    if (uq3.m(task, this) === suspended) {
                        unitResult = suspended
                    }
                }
                return unitResult
            }

            // Variant 4 loads a gift card for the token. It opens the gift card sheet with the
            // code when a non-null card comes back, and otherwise shows a generic error toast.
            4 -> {
                val activity = first as FragmentActivity
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ad4.U(result)
                }
                try {
                    val fetched: Any?
                    if (state != 0) {
                        ad4.U(result)
                        fetched = result
                    } else {
                        val token = second as String?
                        label = 1
                        fetched = GiftCardLoader.load(token, this)
                        if (fetched === suspended) {
                            return suspended
                        }
                    }
                    // outcome stays null when the load throws or returns null, and that selects
                    // the toast branch below.
                    card = fetched as GiftCard?
                    outcome = card
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Ошибка загрузки: ниже показывается тост
                }
                if (outcome != null) {
                    val supportFragmentManager = activity.supportFragmentManager
                    GiftCardSheetLauncher.show(supportFragmentManager, card, third as String?)
                } else {
                    Toast.makeText(activity, R.string.gift_error_generic, Toast.LENGTH_LONG).show()
                }
                // The notice is finished after either the sheet or the toast, but not when the
                // load was cancelled.
                GiftNoticesRepository.INSTANCE.finish(fourth as GiftNotice?)
                return unitResult
            }

            // Variant 5 makes two m61.b calls with ParallelFetchTask built with 5 and 6 for the
            // same id. It calls q on the first result and i on the second, one after the other,
            // and returns n82 of both values.
            5 -> {
                val id = second as String?
                val scope = fourth as ob0?
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                val left: Any?
                val right: Any?
                if (state != 0 && state != 1) {
                    if (state != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    left = third
                    ad4.U(result)
                    right = result
                } else {
                    val pending: pi0
                    if (state != 0) {
                        pending = first as qi0
                        ad4.U(result)
                        left = result
                    } else {
                        ad4.U(result)
                        // Both m61.b calls happen before q is called on either result.
                        val firstTask = m61.b(scope, null, ParallelFetchTask(5, id, null), 3)
                        pending = m61.b(scope, null, ParallelFetchTask(6, id, null), 3)
                        // The slots carry state across suspension. first holds the second task
                        // through state 1, third holds the first result through state 2, and
                        // fourth is cleared once the ob0 is no longer read.
                        fourth = null
                        first = pending
                        label = 1
                        left = firstTask.q(this)
                        if (left === suspended) {
                            return suspended
                        }
                    }
                    fourth = null
                    first = null
                    third = left
                    label = 2
                    right = pending.i(this)
                    if (right === suspended) {
                        return suspended
                    }
                }
                // left, the value from the task built with 5, goes first to n82, and right second.
                return n82(left, right)
            }

            // Variant 6 calls e on the m12 in third, runs the block through ml2 and uq3.m, and
            // then calls f(null) on the same m12. It also calls f(null) when starting the body
            // throws or when the state-2 resumption rethrows.
            6 -> {
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                val held: k12
                if (state != 0 && state != 1) {
                    if (state != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    held = first as k12
                    try {
                        ad4.U(result)
                    } catch (e: Throwable) {
                        (held as m12).f(null)
                        throw e
                    }
                } else {
                    val block: Any?
                    if (state != 0) {
                        val pendingBlock = second as a53? as w21?
                        held = first as k12
                        ad4.U(result)
                        block = pendingBlock
                    } else {
                        ad4.U(result)
                        val lock = third as m12
                        held = lock
                        block = fourth as a53?
                        first = held
                        second = block
                        label = 1
                        if (lock.e(this) === suspended) {
                            return suspended
                        }
                    }
                    val scopeResult: Any?
                    try {
                        val body = ml2(block as w21?, null)
                        first = held
                        second = null
                        label = 2
                        scopeResult = uq3.m(body, this)
                    } catch (e: Throwable) {
                        (held as m12).f(null)
                        throw e
                    }
                    if (scopeResult === suspended) {
                        return suspended
                    }
                }
                (held as m12).f(null)
                // This point is reached after f(null) on the normal path, whether the body
                // finished at once or through the state-2 resumption.
                return unitResult
            }

            // Variant 7 builds an or body from host, target, the ob0 in first and the block, and
            // runs it through m61.O with dt1.a.Y. It returns re3.a when that completes.
            7 -> {
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ad4.U(result)
                } else {
                    ad4.U(result)
                    val scope = first as ob0?
                    val dispatcher = dt1.a.Y
                    val body = or(second as tm1?, third as rm1?, scope, fourth as a53? as w21?, null)
                    label = 1
                    if (m61.O(dispatcher, body, this) === suspended) {
                        unitResult = suspended
                    }
                }
                return unitResult
            }

            // Variant 8 fetches the subscription for the config token parsed from the item URL. On
            // success it caches the response under subscriptionId and returns an xb3 built from
            // it.
            8 -> {
                val subscriptionItem = third as SubscriptionItem
                val fragment = first as StatisticsFragment
                val subscriptionId = second as String?
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ad4.U(result)
                }
                try {
                    val fetched: Any?
                    if (state != 0) {
                        ad4.U(result)
                        fetched = result
                    } else {
                        // The !! throws NullPointerException when no token is parsed. It sits
                        // inside the try, so that case is logged and handled like a failed
                        // request.
                        val configToken = StatisticsFragment.parseSubscriptionId(fragment, subscriptionItem.url)!!
                        val service = ApiService.INSTANCE
                        label = 1
                        fetched = service.getSubscriptionByConfigToken(configToken, this)
                        if (fetched === suspended) {
                            return suspended
                        }
                    }
                    val response = fetched as ConfigOwnerSubscriptionResponse?
                    if (response == null || !response.success) {
                        // outcome is still null here, so a null or unsuccessful response returns
                        // null without touching the cache or the gk2 flag.
                        return outcome
                    }
                    fragment.viewModel.statsCache.put(subscriptionId, response)
                    return xb3(subscriptionId, subscriptionItem, response)
                } catch (e: Exception) {
                    // On any Exception, U on the gk2 in fourth is set to true and a response
                    // cached earlier for the id is used instead. With no cached entry the result
                    // is null.
                    Log.e("StatisticsFragment", "Failed to load stats for $subscriptionId", e)
                    (fourth as gk2).U = true
                    val cached = fragment.viewModel.statsCache.get(subscriptionId) as ConfigOwnerSubscriptionResponse?
                    if (cached != null) {
                        outcome = xb3(subscriptionId, subscriptionItem, cached)
                    }
                    return outcome
                }
            }

            else -> {
                // The else branch gets foreground info from the worker and fails when there is
                // none. Otherwise it passes the info, the worker id and the Context to c on the
                // dz0 in third, and returns what uq3.b yields for that call.
                val spec = second as hr3
                val worker = first as vp1
                val suspended = pb0.COROUTINE_SUSPENDED
                val state = label
                val info: Any?
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        ad4.U(result)
                        // State 2 returns the update's value unchanged as the body's result.
                        return result
                    }
                    ad4.U(result)
                    info = result
                } else {
                    ad4.U(result)
                    val foregroundInfoAsync = worker.foregroundInfoAsync
                    label = 1
                    info = fs3.a(foregroundInfoAsync, worker, this)
                    if (info === suspended) {
                        return suspended
                    }
                }
                val foregroundInfo = info as az0?
                if (foregroundInfo == null) {
                    val message = du1.D(
                        StringBuilder("Worker was marked important ("), spec.c,
                        ") but did not provide ForegroundInfo",
                    )
                    throw IllegalStateException(message)
                }
                val update = (third as dz0).c(fourth as Context?, worker.id, foregroundInfo)
                label = 2
                val updated = uq3.b(update, this)
                // When uq3.b completes without suspending, its value is returned at once.
                // Otherwise the marker is returned, and the state-2 path returns the value later.
                if (updated !== suspended) {
                    return updated
                }
                return suspended
            }
        }
    }

    /**
     * Builds variant 6, with the lock in third and the block, cast to a53?, in fourth. first and
     * second stay null until the body uses them as state.
     */
    constructor(lock: m12?, block: w21?, completion: ra0?) : super(2, completion) {
        variant = 6
        third = lock
        fourth = block as a53?
    }

    /**
     * Builds variant 3. first is left empty for create to fill with the collector.
     */
    constructor(database: WorkDatabase_Impl?, tableNames: Array<String>?, callback: ir3?, completion: ra0?) :
        super(2, completion) {
        variant = 3
        second = database
        third = tableNames
        fourth = callback
    }

    /**
     * Builds variant 8. Slot order differs from parameter order: subscriptionId goes to second and
     * the item to third.
     */
    constructor(
        fragment: StatisticsFragment?,
        subscriptionItem: SubscriptionItem?,
        subscriptionId: String?,
        requiresRefreshFailed: gk2?,
        completion: ra0?,
    ) : super(2, completion) {
        variant = 8
        first = fragment
        third = subscriptionItem
        second = subscriptionId
        fourth = requiresRefreshFailed
    }

    /**
     * create uses this general constructor for variants 0, 1, 2 and 9. It copies the four slots
     * exactly as given.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, completion: ra0?, variant: Int) :
        super(2, completion) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Builds variant 5 from the id alone, and create places the ob0 in fourth.
     */
    constructor(id: String?, completion: ra0?) : super(2, completion) {
        variant = 5
        second = id
    }

    /**
     * Builds variant 4, with the activity in first, the token in second, the code in third and the
     * notice in fourth.
     */
    constructor(token: String?, activity: FragmentActivity?, code: String?, giftKey: GiftNotice?, completion: ra0?) :
        super(2, completion) {
        variant = 4
        second = token
        first = activity
        third = code
        fourth = giftKey
    }
}
