/*
 * Runs one of five suspending backend calls as a coroutine body, chosen by variant and given the
 * stored auth token and argument. invoke makes a copy through create, bound to the new completion,
 * and starts that copy with invokeSuspend. The copy's label drives a two-state machine. At 0 it
 * sets label to 1 and makes the call. When resumed at 1, it rethrows a failed result or returns
 * the delivered value as its own result. Variants 0 to 2 call ApiService directly, while 3 and 4
 * wrap a ServiceAccountCall in ServiceAccountFallback under the name activatePromoCode.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.ServiceAccountFallback

/**
 * Suspend lambda of two arguments; authToken, variant and argument are fixed at construction and
 * passed unchanged to every instance that create builds.
 */
class PromoCodeCoroutine(
    @JvmField val authToken: String?,
    @JvmField val variant: Int,
    @JvmField val argument: String?,
    continuation: Continuation?
) : SuspendLambda(2, continuation), Function2 {
    /**
     * Resume point of this instance: 0 before the call, 1 after it has suspended inside the call;
     * any other value makes invokeSuspend throw.
     */
    @JvmField
    var label: Int = 0

    /**
     * Builds a fresh instance bound to completion, so each run starts with its own label at 0;
     * value is not used. Any variant outside 0 to 3 is stored as 4, so a variant of 7 runs the
     * same else branch that 4 does.
     */
    override fun create(value: Any?, completion: Continuation?): Continuation {
        when (variant) {
            0 -> {
                val code = argument
                return PromoCodeCoroutine(authToken, 0, code, completion)
            }
            1 -> {
                val code = argument
                return PromoCodeCoroutine(authToken, 1, code, completion)
            }
            2 -> {
                val code = argument
                return PromoCodeCoroutine(authToken, 2, code, completion)
            }
            3 -> {
                val code = argument
                return PromoCodeCoroutine(authToken, 3, code, completion)
            }
            else -> {
                val code = argument
                return PromoCodeCoroutine(authToken, 4, code, completion)
            }
        }
    }

    /**
     * Casts both arguments, makes a fresh copy through create and runs it once with Unit as the
     * incoming result; the value returned is either the call's result or COROUTINE_SUSPENDED.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val currentVariant = variant
        val coroutineScope = scope as CoroutineScope?
        val continuation = completion as Continuation?
        when (currentVariant) {
            0 -> return (create(coroutineScope, continuation) as PromoCodeCoroutine).invokeSuspend(UnitHolder.INSTANCE)
            1 -> return (create(coroutineScope, continuation) as PromoCodeCoroutine).invokeSuspend(UnitHolder.INSTANCE)
            2 -> return (create(coroutineScope, continuation) as PromoCodeCoroutine).invokeSuspend(UnitHolder.INSTANCE)
            3 -> return (create(coroutineScope, continuation) as PromoCodeCoroutine).invokeSuspend(UnitHolder.INSTANCE)
            else -> return (create(coroutineScope, continuation) as PromoCodeCoroutine).invokeSuspend(UnitHolder.INSTANCE)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        when (variant) {
            0 -> {
                // Same pattern in every branch: label becomes 1 before the call, so a resume after
                // suspension takes the label 1 path; the call's return value is passed on as is,
                // whether it is a result or the suspension marker.
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val current = label
                if (current != 0) {
                    if (current != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Resumed after suspension: a failed result is rethrown here, otherwise the
                    // delivered value becomes this coroutine's result.
                    FlowUtils.throwOnFailure(outcome)
                } else {
                    FlowUtils.throwOnFailure(outcome)
                    val service = ApiService.INSTANCE
                    label = 1
                    // Passing this as the continuation lets the service resume this instance at
                    // label 1 when it finishes; the third argument is null.
                    outcome = service.authorizeQrToken(authToken, argument, null, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            1 -> {
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val current = label
                if (current != 0) {
                    if (current != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    FlowUtils.throwOnFailure(outcome)
                } else {
                    FlowUtils.throwOnFailure(outcome)
                    val service = ApiService.INSTANCE
                    label = 1
                    // Same two-state flow as variant 0, calling redeemCode with only the token and
                    // argument.
                    outcome = service.redeemCode(authToken, argument, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            2 -> {
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val current = label
                if (current != 0) {
                    if (current != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    FlowUtils.throwOnFailure(outcome)
                } else {
                    FlowUtils.throwOnFailure(outcome)
                    val service = ApiService.INSTANCE
                    label = 1
                    // Same flow again, with this ApiService call given the token and argument.
                    outcome = service.linkGoogle(authToken, argument, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            3 -> {
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val current = label
                if (current != 0) {
                    if (current != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    FlowUtils.throwOnFailure(outcome)
                } else {
                    FlowUtils.throwOnFailure(outcome)
                    val fallback = ServiceAccountFallback.INSTANCE
                    // The work is wrapped in a ServiceAccountCall built from the token, the
                    // constant 4 and the argument; the else branch differs only by passing 6.
                    val call = ServiceAccountCall(authToken, 4, argument, null)
                    label = 1
                    // ServiceAccountFallback receives the operation name, the call and this
                    // continuation; whatever it returns, including the suspension marker, is
                    // returned unchanged.
                    outcome = fallback.withServiceAccountFallback("activatePromoCode", call, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
                val current = label
                if (current != 0) {
                    if (current != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    FlowUtils.throwOnFailure(outcome)
                } else {
                    FlowUtils.throwOnFailure(outcome)
                    val fallback = ServiceAccountFallback.INSTANCE
                    // Reached for variant 4 and for any other value outside 0 to 3; it matches
                    // variant 3 except for the constant 6.
                    val call = ServiceAccountCall(authToken, 6, argument, null)
                    label = 1
                    outcome = fallback.withServiceAccountFallback("activatePromoCode", call, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
