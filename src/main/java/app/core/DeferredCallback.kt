/*
 * A Runnable that stores a target, an int code and a payload, then casts them according to kind
 * when it runs. Kinds 4 and 5 deliver results to an ActivityResultRegistry: kind 4 delivers a
 * synchronous contract result, and kind 5 reports a send-intent failure as a cancellation. Kinds 7
 * and 8 decode or apply a LeopardHeroView hero drawable, and any other kind does nothing.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import com.dalrinia.vpn.ui.LeopardHeroView

internal class DeferredCallback(private val target: Any, private val code: Int, private val payload: Any?, private val kind: Int) : Runnable {

    /**
     * Takes payload before code but fills the same fields.
     */
    constructor(target: Any, payload: Any?, code: Int, kind: Int) : this(target, code, payload, kind)

    /**
     * Fixes kind at 8, with the view as target and the drawable as payload.
     */
    constructor(code: Int, view: LeopardHeroView, drawable: Drawable) : this(view, code, drawable, 8)

    override fun run() {
        // The casts are unchecked, so a target or payload of the wrong type for the kind throws
        // ClassCastException inside run.
        if (kind == 4) {
            val registry = target as ActivityResultRegistry
            val result = (payload as ActivityResultContract.SynchronousResult<*>).value
            registry.dispatchResult(code, result)
        } else if (kind == 5) {
            val registry = target as ActivityResultRegistry
            val exception = payload as IntentSender.SendIntentException
            // The send exception is delivered as Activity.RESULT_CANCELED, inside
            // an Intent carrying the action and extra used by the androidx intent-sender contract.
            val intent = Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
            registry.dispatchResult(code, Activity.RESULT_CANCELED, intent)
        } else if (kind == 7) {
            // Here code is the third argument, while applyDecodedHero takes it first.
            LeopardHeroView.decodeHeroAnimation(target as LeopardHeroView, payload as Resources, code)
        } else if (kind == 8) {
            val view = target as LeopardHeroView
            val drawable = payload as Drawable
            LeopardHeroView.applyDecodedHero(code, view, drawable)
        }
    }
}
